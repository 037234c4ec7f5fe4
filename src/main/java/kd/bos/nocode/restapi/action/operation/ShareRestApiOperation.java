package kd.bos.nocode.restapi.action.operation;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.nocode.cache.NoCodeCacheService;
import kd.bos.nocode.ext.util.FormMetadataUtils;
import kd.bos.nocode.restapi.action.operation.upper.AbstractRestApiOperation;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;

/**
 * Share links of a form (share records are kept by NoCodePermHelper). "{formId}/share/create"
 * stores one and answers its id; "share/verify?shareId=" answers a single-use verify token for a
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
        if ("share/create".equals(request.getOperation())) {
            String formId = request.getFormId();
            if (!FormMetadataUtils.existByFormNumber(NcEntityTypeUtil.getRealBillEntityNumber(formId))) {
                throw new RestApiException(RestApiErrorCode.NOT_FOUND, "表单不存在，可能已经被删除。");
            }
            result.put("shareId", NoCodePermHelper.createShareId(formId));
            result.put("formId", formId);
            return result;
        }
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
