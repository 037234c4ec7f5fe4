package kd.bos.nocode.restapi.api.result;

import java.util.HashMap;
import java.util.Map;

/**
 * What an operation answers: its data, the HTTP status and extra response headers.
 */
public class RestApiServiceResult {

    private Object data;
    private int httpStatus = 200;
    private Map<String, String> responseHeaders = new HashMap<>();

    public RestApiServiceResult() {
    }

    public RestApiServiceResult(Object data, int httpStatus) {
        this.data = data;
        this.httpStatus = httpStatus;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public void setHttpStatus(int httpStatus) {
        this.httpStatus = httpStatus;
    }

    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }

    public void setResponseHeaders(Map<String, String> responseHeaders) {
        this.responseHeaders = responseHeaders;
    }
}
