/*
 * Sends one JSON POST over HttpURLConnection and returns the response body as UTF-8 text,
 * optionally turning a non-2xx status into an IOException. The connection is disconnected whether
 * the call succeeds or throws.
 */
package kd.bos.nocode.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.alibaba.fastjson.JSON;

/**
 * 无代码的HTTP调用工具：以JSON请求体POST。
 */
public class NcHttpClientUtils {

    /**
     * @param failOnError 为true时，非2xx的应答抛出IOException（带应答内容）；否则照常返回应答内容
     */
    public static String postjson(String url, Map<String, String> header, Map<String, Object> body,
                                  int connectionTimeout, int readTimeout, boolean failOnError) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(connectionTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // This is set before the caller's headers, so a Content-Type in header replaces it.
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            if (header != null) {
                header.forEach(conn::setRequestProperty);
            }
            try (OutputStream out = conn.getOutputStream()) {
                out.write(JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8));
            }
            int status = conn.getResponseCode();
            // Statuses of 400 and up are read from the error stream, which may be null; read then
            // gives an empty string.
            String res = read(status < 400 ? conn.getInputStream() : conn.getErrorStream());
            // Example: a 404 with failOnError throws "HTTP 404: " plus the body; with failOnError
            // false, the same body is returned.
            if (failOnError && (status < 200 || status >= 300)) {
                throw new IOException("HTTP " + status + ": " + res);
            }
            return res;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Reads the stream to its end as UTF-8 and closes it.
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream is = in) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = is.read(buf)) > 0; ) {
                bos.write(buf, 0, n);
            }
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
