package kd.bos.nocode.restapi.servlet.context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.nocode.restapi.api.DirectRestApiService;
import kd.bos.nocode.restapi.api.direct.ImageFileDirectService;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.IOUtil;
import kd.bos.nocode.restapi.common.util.Pair;

/**
 * Reads a REST api request into the thread-bound RestApiContext and builds the RestApiRequest.
 */
public class ParameterHelper {

    private ParameterHelper() {
    }

    /**
     * The path below the servlet mount, e.g. "/v2/bill1/save"; "" when there is none.
     */
    public static String getApiUrl(HttpServletRequest req) {
        String path = req.getPathInfo();
        return path == null ? "" : path;
    }

    /**
     * Reads the query string (first value of each name) and a JSON object body.
     */
    public static void processParameter() {
        RestApiContext context = RestApiContext.getContext();
        HttpServletRequest req = RestApiContext.getRequest();
        Map<String, String> query = new LinkedHashMap<>();
        for (Map.Entry<String, String[]> e : req.getParameterMap().entrySet()) {
            query.put(e.getKey(), e.getValue().length == 0 ? null : e.getValue()[0]);
        }
        context.setQueryString(query);
        String contentType = req.getContentType();
        if (contentType == null || !contentType.toLowerCase().contains("json")) {
            return;
        }
        String body;
        try {
            body = new String(IOUtil.getByteArray(req.getInputStream()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RestApiException(e);
        }
        if (body.trim().isEmpty()) {
            return;
        }
        try {
            JSONObject json = JSON.parseObject(body);
            context.setBody(json == null ? new HashMap<>() : json.getInnerMap());
        } catch (RuntimeException e) {
            throw new RestApiException(RestApiErrorCode.HTTP_BAD_REQUEST, "Invalid JSON body: " + e.getMessage());
        }
    }

    /**
     * Image links are answered by a direct service that writes the file: "ocr_meta/showImage/{path}"
     * opens it, "{formId}/attachment/downloadImage/{path}" downloads it. A shared showImage link
     * ("showImage/share/...") is not direct; the servlet handles its redirect.
     */
    public static Pair<Boolean, DirectRestApiService> isDirectRequest(String apiUrl) {
        String[] parts = splitApiUrl(apiUrl);
        String rest = parts[2];
        if ("ocr_meta".equals(parts[1]) && rest.startsWith("showImage/") && !rest.startsWith("showImage/share/")) {
            return new Pair<>(Boolean.TRUE, new ImageFileDirectService(rest.substring("showImage/".length()), false));
        }
        if (rest.startsWith("attachment/downloadImage/")) {
            return new Pair<>(Boolean.TRUE, new ImageFileDirectService(rest.substring("attachment/downloadImage/".length()), true));
        }
        return new Pair<>(Boolean.FALSE, null);
    }

    public static RestApiRequest<Map<String, Object>> getRestApiRequest() {
        RestApiContext context = RestApiContext.getContext();
        String[] parts = splitApiUrl(context.getApiUrl());
        RestApiRequest<Map<String, Object>> request = new RestApiRequest<>();
        request.setUrl(parts[0] + (parts[1].isEmpty() ? "" : "/" + parts[1]) + (parts[2].isEmpty() ? "" : "/" + parts[2]));
        request.setFormId(parts[1]);
        request.setOperation(parts[2]);
        request.setMethod(context.getMethod());
        request.setHttpQueryString(context.getQueryString());
        request.setData(context.getBody());
        return request;
    }

    public static void setResponseHeaders(HttpServletResponse response, Map<String, String> headers) {
        if (response == null || headers == null) {
            return;
        }
        headers.forEach(response::setHeader);
    }

    /**
     * "/v2/bill1/perm/manage/" gives {"v2", "bill1", "perm/manage"}; missing parts are "".
     */
    private static String[] splitApiUrl(String apiUrl) {
        String url = apiUrl == null ? "" : apiUrl;
        while (url.startsWith("/")) {
            url = url.substring(1);
        }
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        String[] parts = url.split("/", 3);
        return new String[]{parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : ""};
    }
}
