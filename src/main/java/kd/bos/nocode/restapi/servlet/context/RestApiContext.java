package kd.bos.nocode.restapi.servlet.context;

import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.nocode.restapi.common.constant.HttpMethod;
import kd.bos.nocode.restapi.common.result.RestApiResult;

/**
 * The REST api call being served on this thread: request, response, the result being built, the
 * failure if any, the HTTP method and the query and body that ParameterHelper read.
 */
public class RestApiContext {

    private static final ThreadLocal<RestApiContext> CURRENT = new ThreadLocal<>();

    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final String apiUrl;
    private final RestApiResult result = new RestApiResult();
    private HttpMethod method;
    private Throwable exception;
    private long modelTimeCost;
    private Map<String, String> queryString = Collections.emptyMap();
    private Map<String, Object> body = Collections.emptyMap();

    public RestApiContext(HttpServletRequest request, HttpServletResponse response, String apiUrl) {
        this.request = request;
        this.response = response;
        this.apiUrl = apiUrl;
    }

    public static void set(RestApiContext context) {
        CURRENT.set(context);
    }

    public static RestApiContext getContext() {
        return CURRENT.get();
    }

    public static void close() {
        CURRENT.remove();
    }

    public static HttpServletRequest getRequest() {
        RestApiContext context = CURRENT.get();
        return context == null ? null : context.request;
    }

    public static HttpServletResponse getResponse() {
        RestApiContext context = CURRENT.get();
        return context == null ? null : context.response;
    }

    public static RestApiResult getResult() {
        RestApiContext context = CURRENT.get();
        return context == null ? null : context.result;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public void setMethod(HttpMethod method) {
        this.method = method;
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    public long getModelTimeCost() {
        return modelTimeCost;
    }

    public void setModelTimeCost(long modelTimeCost) {
        this.modelTimeCost = modelTimeCost;
    }

    Map<String, String> getQueryString() {
        return queryString;
    }

    void setQueryString(Map<String, String> queryString) {
        this.queryString = queryString;
    }

    Map<String, Object> getBody() {
        return body;
    }

    void setBody(Map<String, Object> body) {
        this.body = body;
    }
}
