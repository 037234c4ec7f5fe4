package kd.bos.nocode.restapi.servlet.result;

import javax.servlet.http.HttpServletResponse;

/**
 * Writes a REST api result to the HTTP response.
 */
public interface ResultHandler {

    void handleResult(Object resultData, HttpServletResponse resp);
}
