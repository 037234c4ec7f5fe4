package kd.bos.nocode.restapi.api.result;

import java.util.HashMap;
import java.util.Map;

/**
 * What an operation answers: its data, the HTTP status and extra response headers.
 */
public class RestApiServiceResult {

    private final Object data;
    private final int httpStatus;
    private final Map<String, String> responseHeaders = new HashMap<>();

    public RestApiServiceResult(Object data, int httpStatus) {
        this.data = data;
        this.httpStatus = httpStatus;
    }

    public Object getData() {
        return data;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }
}
