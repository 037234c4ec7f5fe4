package kd.bos.nocode.restapi.action.operation.upper;

import java.util.Map;

import kd.bos.nocode.restapi.api.model.RestApiRequest;

/**
 * One REST api operation on a request; execute answers the response data.
 */
public abstract class AbstractRestApiOperation<T> {

    protected final RestApiRequest<Map<String, Object>> request;

    protected AbstractRestApiOperation(RestApiRequest<Map<String, Object>> request) {
        this.request = request;
    }

    public abstract T execute();
}
