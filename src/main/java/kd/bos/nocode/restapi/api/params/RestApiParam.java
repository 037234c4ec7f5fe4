package kd.bos.nocode.restapi.api.params;

import java.util.Map;

import kd.bos.nocode.restapi.api.model.RestApiRequest;

/**
 * What a direct REST api service gets: the request it answers.
 */
public class RestApiParam {

    private final RestApiRequest<Map<String, Object>> request;

    public RestApiParam(RestApiRequest<Map<String, Object>> request) {
        this.request = request;
    }

    public RestApiRequest<Map<String, Object>> getRequest() {
        return request;
    }
}
