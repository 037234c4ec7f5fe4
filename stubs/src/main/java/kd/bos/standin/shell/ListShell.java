/*
 * Host stand-in: the `list` area of HostShell. Runs ListConfigUtils' public calls on a saved form, as the
 * host's list pages would, and answers their results.
 * Usage: HostShell list <all|call name> <json file or inline JSON>, the JSON being {"formId" (id or number),
 * "appId", "env": "design"|"runtime", "userId", "expandRefBill", "isShare", "orderInfo": [{"number", "isAsc"}],
 * "rows": [{"fieldName"}]}. "all" answers every call by name; a call name answers that one.
 */
package kd.bos.standin.shell;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.nocode.ext.metadata.entity.helper.DispProp;
import kd.bos.nocode.restapi.api.model.ListFilterRequestBO;
import kd.bos.nocode.restapi.common.constant.NoCodeEnvironmentEnum;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.query.QFilter;

public final class ListShell {
    private ListShell() {
    }

    public static Object run(String command, String[] args) throws Exception {
        String text = args[0].trim().startsWith("{") ? args[0] : new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        JSONObject req = JSON.parseObject(text);
        Map<String, Object> out = new LinkedHashMap<>();
        try {
            calls(req, out);
        } catch (RuntimeException e) {
            out.put("error", e.getMessage());
        }
        return "all".equals(command) || out.containsKey("error") ? out : out.get(command);
    }

    private static void calls(JSONObject req, Map<String, Object> out) {
        String formId = req.getString("formId");
        String env = req.getString("env") == null ? "runtime" : req.getString("env");
        boolean expand = req.getBooleanValue("expandRefBill");
        out.put("getDirectFields", types(ListConfigUtils.getDirectFields(formId, expand)));
        String number = NcEntityTypeUtil.getRealBillEntityNumber(formId);
        MainEntityType type = EntityMetadataCache.getDataEntityType(number);
        String appId = req.getString("appId") == null ? type.getAppId() : req.getString("appId");
        long userId = req.getLong("userId") == null ? RequestContext.get().getCurrUserId() : req.getLong("userId");
        List<Map<String, Object>> items = expand ? ListConfigUtils.getListItemConfig(formId, true) : ListConfigUtils.getListItemConfig(formId);
        out.put("getListItemConfig", items);
        JSONArray dispProps = new JSONArray();
        for (Map<String, Object> item : items) {
            DispProp p = new DispProp();
            p.setProperyKey((String) item.get(ListConfigUtils.NUMBER));
            dispProps.add(p);
        }
        ListConfigUtils.addExtraFieldsForRefBill(formId, dispProps);
        out.put("addExtraFieldsForRefBill", dispProps);
        out.put("getListTreeConfig", ListConfigUtils.getListTreeConfig(formId, copy(items), req.getBooleanValue("isShare")));
        out.put("getAllFields", types(ListConfigUtils.getAllFields(number)));
        out.put("sureSelectSet", ListConfigUtils.sureSelectSet(number));
        out.put("getDBUserIdByEnv", ListConfigUtils.getDBUserIdByEnv(env));
        out.put("getQFilters", text(ListConfigUtils.getQFilters(appId, formId, userId)));
        out.put("getQFiltersByEnv", text(ListConfigUtils.getQFiltersByEnv(appId, formId, NoCodeEnvironmentEnum.getByCode(env))));
        ListFilterRequestBO bo = new ListFilterRequestBO(appId, formId, userId);
        out.put("getRuntimeQFilter", text(ListConfigUtils.getRuntimeQFilter(bo)));
        out.put("getDesignQFilter", text(ListConfigUtils.getDesignQFilter(bo)));
        out.put("getQFilterByEnv", text(ListConfigUtils.getQFilterByEnv(bo, env)));
        JSONArray order = req.getJSONArray("orderInfo");
        out.put("buildOrderInfo", ListConfigUtils.buildOrderInfo(order == null ? null : copy(order)));
        JSONArray rows = req.getJSONArray("rows");
        List<Map<String, Object>> kept = rows == null ? new ArrayList<>() : copy(rows);
        ListConfigUtils.clearNoExistField(formId, kept);
        out.put("clearNoExistField", kept);
        out.put("getWfNodeApproverListConfig", ListConfigUtils.getWfNodeApproverListConfig());
        out.put("getWfAppRoleApproverListConfig", ListConfigUtils.getWfAppRoleApproverListConfig());
        out.put("getWfUserApproverListConfig", ListConfigUtils.getWfUserApproverListConfig());
        out.put("getWfOrgApproverListConfig", ListConfigUtils.getWfOrgApproverListConfig());
    }

    private static Map<String, String> types(Map<String, IDataEntityProperty> fields) {
        Map<String, String> out = new LinkedHashMap<>();
        fields.forEach((k, v) -> out.put(k, v.getClass().getSimpleName()));
        return out;
    }

    private static List<String> text(QFilter[] filters) {
        List<String> out = new ArrayList<>();
        for (QFilter f : filters) {
            out.add(f.toString());
        }
        return out;
    }

    private static List<Map<String, Object>> copy(List<?> rows) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object row : rows) {
            out.add(new LinkedHashMap<>((Map<String, Object>) row));
        }
        return out;
    }
}
