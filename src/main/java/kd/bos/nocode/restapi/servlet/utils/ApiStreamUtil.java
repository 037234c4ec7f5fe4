/*
 * Writes into servlet responses and reads uploaded files. sendStatus and getStatus work on the
 * response bound to RestApiContext and do nothing or give 0 when none is bound. writeData sends
 * text filtered by XSSSafeUtil.getSafeTextData. openAttachment and downloadAttachment send file
 * bytes through writeStreamResponse, which filters them by XSSSafeUtil.getSafeStreamData. Both
 * write paths set the same security headers and a content length taken from the filtered output.
 * getBytesByFileItem reads an upload into memory under a size cap.
 */
package kd.bos.nocode.restapi.servlet.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.result.RestApiFile;
import kd.bos.nocode.restapi.common.util.IOUtil;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.restapi.servlet.context.RestApiContext;

import org.apache.commons.fileupload.FileItem;

public class ApiStreamUtil {

    private ApiStreamUtil() {
    }

    public static void sendStatus(int statusCode) {

        HttpServletResponse resp = RestApiContext.getResponse();
        try {
            if (resp != null) {
                resp.setStatus(statusCode);
            }
        } catch (Exception ex) {
            // Any failure from setStatus surfaces as a RestApiException.
            throw new RestApiException(ex);
        }
    }

    public static int getStatus() {
        return RestApiContext.getResponse() != null ? RestApiContext.getResponse().getStatus() : 0;
    }

    /**
     * When StringUtil.isEmpty holds, only a zero content length is set, with no content type or
     * body. The length counts the UTF-8 bytes of the filtered text, not its characters: "中" is one
     * character but three bytes. This matches the writer's encoding. The finally block closes the
     * writer, and with it the response output stream.
     */
    public static void writeData(String data, HttpServletResponse response, String contentType) {

        OutputStreamWriter writer = null;
        try {
            if (StringUtil.isEmpty(data)) {
                response.setContentLength(0);
            } else {
                response.setContentType(contentType);
                response.setHeader("X-XSS-Protection", "1; mode=block");
                response.setHeader("Content-Security-Policy", "default-src 'self'");
                response.setCharacterEncoding("UTF-8");
                String safeData = XSSSafeUtil.getSafeTextData(data, contentType);
                response.setContentLength(safeData.getBytes(StandardCharsets.UTF_8).length);
                writer = getWriter(response);
                writer.write(safeData);
                writer.flush();
            }
        } catch (IOException ex) {
            throw new RestApiException(ex);
        } finally {
            IOUtil.closeQuietly(writer);
        }
    }

    /**
     * An IOException here becomes a KDException, which writeData's IOException catch does not
     * intercept, so it propagates unchanged.
     */
    private static OutputStreamWriter getWriter(HttpServletResponse response) {
        OutputStreamWriter writer = null;
        try {
            writer = new OutputStreamWriter(response.getOutputStream(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.apiIO, e.getMessage());
        }
        return writer;
    }

    /**
     * The header has no "attachment;" part. The file name's GB2312 bytes are re-read as ISO-8859-1
     * so that each byte becomes one header character. When the file has no content type,
     * writeStreamResponse filters with the response's current type, or as text/html if none is
     * set, which HTML-escapes the bytes.
     */
    public static void openAttachment(RestApiFile fileResult, HttpServletResponse response) throws IOException {
        response.addHeader("Content-Disposition",
                "filename=\"" + new String(fileResult.getFileName().getBytes("gb2312"), StandardCharsets.ISO_8859_1) + "\"");
        String fileType = fileResult.getContentType();
        if (!StringUtil.isEmpty(fileType)) {
            response.setHeader("Content-Type", fileResult.getContentType());
        }
        writeStreamResponse(fileResult.getFileData(), response);
    }

    /**
     * The octet-stream type set here is classed as binary by XSSSafeUtil once its charset
     * parameter is dropped, so the file bytes go out unchanged. "Expires" is set to epoch
     * millisecond 0.
     */
    public static void downloadAttachment(RestApiFile fileResult, HttpServletResponse response) throws IOException {
        response.setHeader("Pragma", "No-cache");
        response.setDateHeader("Expires", 0);
        response.setContentType("application/octet-stream;charset=UTF-8");
        response.setHeader("Content-disposition",
                "attachment;filename=\"" + new String(fileResult.getFileName().getBytes("gb2312"), StandardCharsets.ISO_8859_1) + "\"");
        writeStreamResponse(fileResult.getFileData(), response);
    }

    /**
     * Null or empty data only gets a zero content length. The content type is read before the
     * character encoding is set. The length is taken after filtering, because escaping can change
     * the byte count.
     */
    private static void writeStreamResponse(byte[] data, HttpServletResponse resp) throws IOException {
        ServletOutputStream out = null;
        try {
            if (data == null || data.length == 0) {
                resp.setContentLength(0);
            } else {
                resp.setHeader("X-XSS-Protection", "1; mode=block");
                resp.setHeader("Content-Security-Policy", "default-src 'self'");
                String contentType = resp.getContentType() == null ? "text/html" : resp.getContentType();
                resp.setCharacterEncoding("UTF-8");
                byte[] safeData = XSSSafeUtil.getSafeStreamData(data, contentType);
                resp.setContentLength(safeData.length);
                out = resp.getOutputStream();
                out.write(safeData);
                out.flush();
            }

        } finally {
            IOUtil.closeQuietly(out);
        }
    }


    public static byte[] getBytesByFileItem(FileItem fileItem) throws IOException {
        long size = fileItem.getSize();
        // 100 MB upload limit
        if (size > 104857600L) {
            throw new RestApiException(RestApiErrorCode.HTTP_BAD_REQUEST, "The maximum allowed FileStream length is 100 MB. ");
        }
        InputStream stream = fileItem.getInputStream();
        byte[] data = IOUtil.getByteArray(stream);
        // The item's stored content is deleted only after its bytes have been copied into memory.
        fileItem.delete();
        return data;
    }
}
