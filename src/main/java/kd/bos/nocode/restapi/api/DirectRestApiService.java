package kd.bos.nocode.restapi.api;

import java.io.IOException;

import kd.bos.nocode.restapi.api.params.RestApiParam;

/**
 * A service that writes its answer straight to the HTTP response (files, images), instead of
 * returning a result for the JSON handler.
 */
public interface DirectRestApiService {

    void execute(RestApiParam param) throws IOException;
}
