/*
 * Answers the perm/manage api with one row for the current user and form. The row says whether the
 * form may be viewed and whether the user has platform management rights.
 */
package kd.bos.nocode.restapi.action.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.nocode.ext.util.FormMetadataUtils;
import kd.bos.nocode.restapi.action.operation.upper.AbstractRestApiOperation;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;

/**
 * "{formId}/perm/manage": one row telling whether the current user may use the form (view it) and
 * manage it (platform management rights).
 */
public class PermManageRestApiOperation extends AbstractRestApiOperation<RestApiQueryResult> {

    public PermManageRestApiOperation(RestApiRequest<Map<String, Object>> request) {
        super(request);
    }

    @Override
    public RestApiQueryResult execute() {
        String formId = request.getFormId();
        // The form id is mapped to its real entity number before the existence check, and an
        // unknown form fails with NOT_FOUND.
        if (!FormMetadataUtils.existByFormNumber(NcEntityTypeUtil.getRealBillEntityNumber(formId))) {
            throw new RestApiException(RestApiErrorCode.NOT_FOUND, "表单不存在，可能已经被删除。");
        }
        boolean manage;
        // verifyPlatManage reports a missing right by throwing KDException. The catch turns that
        // into manage = false instead of failing the request.
        try {
            NoCodePermHelper.verifyPlatManage();
            manage = true;
        } catch (KDException e) {
            manage = false;
        }
        // The row keys are formId, userId, use (view permission) and manage, and the rows list
        // holds only this one row.
        Map<String, Object> row = new HashMap<>();
        row.put("formId", formId);
        row.put("userId", RequestContext.get().getUserId());
        row.put("use", NoCodePermHelper.checkFuncPermInNoCode(FuncPermItemEnum.view, formId));
        row.put("manage", manage);
        List<Object> rows = new ArrayList<>();
        rows.add(row);
        return new RestApiQueryResult(rows);
    }
}
