package kd.bos.nocode.restapi.servlet.result;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

import com.alibaba.fastjson.JSON;

import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.result.RestApiFile;
import kd.bos.nocode.restapi.common.result.RestApiResult;
import kd.bos.nocode.restapi.servlet.utils.ApiStreamUtil;

/**
 * For a client that accepts octet streams: a file result is sent as an attachment download, any
 * other result as the bytes of its JSON in a file named "result.json".
 */
public class StreamResultHandler implements ResultHandler {

    @Override
    public void handleResult(Object resultData, HttpServletResponse resp) {
        Object data = resultData instanceof RestApiResult ? ((RestApiResult) resultData).getData() : resultData;
        RestApiFile file = data instanceof RestApiFile ? (RestApiFile) data
                : new RestApiFile("result.json", "application/json", true,
                        JSON.toJSONString(resultData).getBytes(StandardCharsets.UTF_8));
        try {
            ApiStreamUtil.downloadAttachment(file, resp);
        } catch (IOException e) {
            throw new RestApiException(e);
        }
    }
}
