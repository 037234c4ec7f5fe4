/*
 * Asks NoCodeWfDesignerService, through the dispatch helper, for the processes of an entity
 * number, and casts the untyped answer to a list of maps.
 */
package kd.bos.nocode.utils;

import java.util.List;
import java.util.Map;

import kd.bos.nocode.servicehelper.DispatchApiServiceHelper;

/**
 * 无代码工作流服务调用
 */
public final class NoCodeWorkflowServiceUtil {

    private NoCodeWorkflowServiceUtil() {
    }

    /**
     * 表单上的流程，每项至少含 id
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getProcessesByEntityNumber(String entityNumber) {
        return (List<Map<String, Object>>) DispatchApiServiceHelper.invokeApiService("NoCodeWfDesignerService", "getProcessesByEntityNumber", entityNumber);
    }
}
