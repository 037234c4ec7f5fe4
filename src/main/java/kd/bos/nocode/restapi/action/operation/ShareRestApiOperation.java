package kd.bos.nocode.restapi.action.operation;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.nocode.cache.NoCodeCacheService;
import kd.bos.nocode.restapi.action.operation.upper.AbstractRestApiOperation;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.utils.NoCodePermHelper;

/**
 * Share links of a form (share records come from the host's share management and are read by
 * NoCodePermHelper; none is made here). "share/verify?shareId=" answers a single-use verify token for a
 * stored share, kept in NoCodeCacheService; "share/verify_config?shareId=" answers the share (the
 * servlet has already used up the token).
 */
public class ShareRestApiOperation extends AbstractRestApiOperation<Map<String, Object>> {

    public ShareRestApiOperation(RestApiRequest<Map<String, Object>> request) {
        super(request);
    }

    @Override
    public Map<String, Object> execute() {
        Map<String, Object> result = new HashMap<>();
        String shareId = request.getHttpQueryString().get("shareId");
        String formId = shareId == null ? null : NoCodePermHelper.getShareFormId(shareId);
        if (formId == null) {
            throw new RestApiException(RestApiErrorCode.NOT_FOUND, "分享不存在：" + shareId);
        }
        if ("share/verify".equals(request.getOperation())) {
            String token = UUID.randomUUID().toString().replace("-", "");
            NoCodeCacheService.getInstance().put(token, shareId);
            result.put("verifyToken", token);
        } else {
            result.put("shareId", shareId);
            result.put("formId", formId);
        }
        return result;
    }
}
