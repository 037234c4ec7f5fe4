package kd.bos.nocode.restapi.servlet.result;

import javax.servlet.http.HttpServletResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.nocode.restapi.servlet.utils.ApiStreamUtil;

/**
 * Writes the result as JSON, null members included.
 */
public class JsonResultHandler implements ResultHandler {

    @Override
    public void handleResult(Object resultData, HttpServletResponse resp) {
        String json = JSON.toJSONString(resultData, SerializerFeature.WriteMapNullValue,
                SerializerFeature.DisableCircularReferenceDetect);
        ApiStreamUtil.writeData(json, resp, "application/json");
    }
}
