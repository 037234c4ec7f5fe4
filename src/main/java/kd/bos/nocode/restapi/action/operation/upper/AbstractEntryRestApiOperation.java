/*
 * Resolves, once at construction, the operation list of the form named by the request and keeps it
 * for subclasses. The constructor fills an exclusion list of form ids and then calls
 * initOperations. For an excluded id that method returns null. Otherwise it maps the id to its
 * real bill entity number, throws RestApiException when no form metadata exists for that number,
 * and loads the operations through the form config's entity type id. hasOp checks one operation by
 * form id, and isSysFormId tells whether the form id parses to a system service form.
 */
package kd.bos.nocode.restapi.action.operation.upper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.Operations;
import kd.bos.form.FormMetadataCache;
import kd.bos.nocode.ext.util.FormMetadataUtils;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.sys.SysServiceFormId;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.CollectionUtil;
import kd.bos.nocode.utils.NcEntityTypeUtil;

/**
 * Description: 需要拿到单据的操作列表的操作
 **/
public abstract class AbstractEntryRestApiOperation<T> extends AbstractRestApiOperation<T> {

    /**
     * Null when the request form id is in notHandleFormIds, so subclasses must allow for a missing
     * list.
     */
    protected Operations operations;

    protected final List<String> notHandleFormIds = new ArrayList<>(3);

    /**
     * The exclusion ids are added before initOperations runs because it reads the list. getFormId
     * is called during construction, so an override must not depend on subclass fields, which are
     * not yet assigned.
     */
    protected AbstractEntryRestApiOperation(RestApiRequest<Map<String, Object>> request) {
        super(request);
        this.notHandleFormIds.add("common");
        this.notHandleFormIds.add("image");
        this.notHandleFormIds.add("attachment");
        this.notHandleFormIds.add("role");
        this.notHandleFormIds.add("rule");
        this.notHandleFormIds.add("form_auth");
        this.notHandleFormIds.add("wfmodel");
        this.notHandleFormIds.add("wf_center");
        this.notHandleFormIds.add("wf_manage");
        this.notHandleFormIds.add("print");
        this.notHandleFormIds.add("admin");
        this.notHandleFormIds.add("plat");
        this.notHandleFormIds.add("ocr_meta");
        operations = initOperations();
    }

    /**
     * 初始化单据操作列表
     */
    private Operations initOperations() {
        if (notHandleFormIds.contains(getFormId())) {
            return null;
        }
        String entityNumber = NcEntityTypeUtil.getRealBillEntityNumber(getFormId());
        if (!FormMetadataUtils.existByFormNumber(entityNumber)) {
            throw new RestApiException(ResManager.loadKDString("表单不存在，可能已经被删除。", "AbstractEntryRestApiOperation_0", "bos-nocode-core", new Object[0]));
        }
        String entityTypeId = FormMetadataCache.getFormConfig(entityNumber).getEntityTypeId();
        return EntityMetadataCache.getDataEntityOperations(entityTypeId);
    }

    /**
     * 校验操作是否存在
     */
    protected boolean hasOp(String op) {
        // Looks the operation up by the raw request form id, not by the real bill entity number
        // that initOperations uses; an empty map means the operation is absent.
        Map<String, Object> mapOp = EntityMetadataCache.getDataEntityOperate(getFormId(), op);
        return !CollectionUtil.isEmpty(mapOp);
    }

    protected String getFormId() {
        return request.getFormId();
    }

    protected boolean isSysFormId() {
        SysServiceFormId parsedFormId = SysServiceFormId.parse(request.getFormId());
        return parsedFormId != SysServiceFormId.NONE;
    }
}
