/*
 * Host stand-in shell, area "rule": plays the host's form runtime around NoCodeFormRuleContainer.
 * A <json> argument is a file path or inline JSON.
 *   open <json>   opens a saved form's bill view and prints control states, field values, client actions
 *                 the errors rules reported, the rules run (type -> affected keys, row) and the form's
 *                 field keys with their captions. json: {"formId", "status": ADDNEW|VIEW|EDIT, "pkId",
 *                 "params": {custom params; "@self" stands for the view's page id},
 *                 "container": {page cache of an enclosing bos_nocode_bill view, values as JSON},
 *                 "parent": {an open spec for the parent view (nested views)},
 *                 "steps": [{"set": key, "value": v, "row": n} | {"addRow": entryKey}], "save": true to save the bill}
 *   perm <json>   field permissions of a user on a form (stored under its id): {"formId" (id or number), "userId",
 *                 "view"|"edit"|"input": [fields]}
 *   softdelete <json>  {"formId", "fields": {key: caption}}: enables soft delete and marks the fields
 *   addrule <json>     saves a bos_nocode_rule record {formid, name, expression, depfldkeys, affectfldkeys,
 *                      trueaction, ruletype, valuetype}; prints its id
 */
package kd.bos.standin.shell;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormRuleContainer;
import kd.bos.nocode.mservice.impl.NoCodeSoftDeleteServiceImpl;
import kd.bos.nocode.mvc.NoCodeBillView;
import kd.bos.nocode.rule.NoCodeBR;
import kd.bos.nocode.servicehelper.ServiceFactory;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;

public final class RuleShell {
    private RuleShell() {
    }

    public static Object run(String command, String[] args) throws Exception {
        JSONObject spec = json(args[0]);
        switch (command) {
            case "open":
                return open(spec);
            case "perm": {
                long userId = spec.containsKey("userId") ? spec.getLongValue("userId") : RequestContext.get().getCurrUserId();
                String formId = NoCodePermHelper.getFieldPermFormId(spec.getString("formId"));
                for (String item : new String[]{"view", "edit", "input"}) {
                    if (spec.containsKey(item)) {
                        NoCodePermissionServiceHelper.setNoPermProperties(userId, formId, item,
                                new LinkedHashSet<>(spec.getJSONArray(item).toJavaList(String.class)));
                    }
                }
                return NoCodePermissionServiceHelper.getNoPermProperties(userId, formId);
            }
            case "softdelete": {
                NoCodeSoftDeleteServiceImpl service = (NoCodeSoftDeleteServiceImpl) ServiceFactory.getService("NoCodeSoftDeleteService");
                String formId = spec.getString("formId");
                service.enable(formId);
                spec.getJSONObject("fields").forEach((k, v) -> service.softDelete(formId, k, String.valueOf(v)));
                return service.getSoftDeletedInfo(formId);
            }
            case "addrule": {
                DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("bos_nocode_rule");
                spec.forEach((k, v) -> rule.set(k, v instanceof JSON ? JSON.toJSONString(v) : v));
                SaveServiceHelper.save(new DynamicObject[]{rule});
                return rule.getPkValue();
            }
            default:
                throw new IllegalArgumentException("unknown command: " + command);
        }
    }

    /** Opens the view (with its parent and container), runs the steps and prints the result. */
    public static Map<String, Object> open(JSONObject spec) {
        EntityTracer.takeErrors();
        FormRuleContainer.takeExecuted();
        List<String> run = new ArrayList<>();
        NoCodeBillView view = openView(spec, run);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("formId", view.getFormId());
        result.put("status", view.getFormShowParameter().getStatus());
        result.put("pageId", view.getPageId());
        result.put("controlStates", view.getControlStates());
        result.put("values", values(view.getModel().getDataEntity()));
        result.put("actions", view.getService(IClientViewProxy.class).getActions());
        result.put("errors", EntityTracer.takeErrors());
        result.put("rulesRun", run);
        result.put("fields", fields(view.getModel().getDataEntityType(), "", new LinkedHashMap<>()));
        return result;
    }

    /** Adds the rules run since the last call: "type <ruletype> -> <affected keys>, row <n>". */
    private static void drain(List<String> run) {
        for (Object[] r : FormRuleContainer.takeExecuted()) {
            NoCodeBR br = (NoCodeBR) r[0];
            String target = br.getAffectFldKeys() != null ? br.getAffectFldKeys() : br.getDescription() != null ? br.getDescription()
                    : br.getTrueActions() == null ? "-" : br.getTrueActions().stream().map(a -> String.valueOf(a.get("fieldName"))).collect(Collectors.joining(" "));
            run.add("type " + br.getRuleType() + " -> " + target + ", row " + r[1]);
        }
    }

    /** Each field key with its caption; an entry's columns as "entry caption.caption". */
    private static Map<String, String> fields(DynamicObjectType type, String prefix, Map<String, String> out) {
        for (IDataEntityProperty p : type.getProperties()) {
            String caption = prefix + (p.getDisplayName() == null ? p.getName() : p.getDisplayName().getLocaleValue());
            DynamicObjectType rowType = p instanceof DynamicCollectionProperty ? ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType() : null;
            out.putIfAbsent(p.getName(), rowType == null ? caption : caption + " (entry)");
            if (rowType != null) {
                fields(rowType, caption + ".", out);
            }
        }
        return out;
    }

    private static NoCodeBillView openView(JSONObject spec, List<String> run) {
        IFormView parent = null;
        if (spec.containsKey("parent")) {
            parent = openView(spec.getJSONObject("parent"), run);
        } else if (spec.containsKey("container")) {
            FormShowParameter p = new FormShowParameter();
            p.setFormId("bos_nocode_bill");
            parent = new BillView(p, null);
            for (Map.Entry<String, Object> e : spec.getJSONObject("container").entrySet()) {
                parent.getPageCache().put(e.getKey(), e.getValue() instanceof String ? (String) e.getValue() : JSON.toJSONString(e.getValue()));
            }
        }
        FormShowParameter p = new FormShowParameter();
        p.setFormId(spec.getString("formId"));
        p.setStatus(OperationStatus.valueOf(spec.getString("status") == null ? "ADDNEW" : spec.getString("status")));
        p.setPkId(spec.get("pkId"));
        NoCodeBillView view = new NoCodeBillView(p, parent);
        JSONObject params = spec.getJSONObject("params");
        if (params != null) {
            params.forEach((k, v) -> p.setCustomParam(k, "@self".equals(v) ? view.getPageId() : v));
        }
        run.add("open " + p.getFormId());
        view.open();
        drain(run);
        JSONArray steps = spec.getJSONArray("steps");
        for (int i = 0; steps != null && i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            run.add("step " + (i + 1) + " " + step.toJSONString());
            if (step.containsKey("addRow")) {
                view.getModel().createNewEntryRow(step.getString("addRow"));
            } else if (step.containsKey("row")) {
                view.getModel().setValue(step.getString("set"), step.get("value"), step.getIntValue("row"));
            } else {
                view.getModel().setValue(step.getString("set"), step.get("value"));
            }
            drain(run);
        }
        if (spec.getBooleanValue("save")) {
            SaveServiceHelper.save(new DynamicObject[]{view.getModel().getDataEntity()});
        }
        return view;
    }

    private static Map<String, Object> values(DynamicObject obj) {
        Map<String, Object> values = new LinkedHashMap<>();
        obj.getValues().forEach((k, v) -> {
            if (v instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(values(row));
                }
                values.put(k, rows);
            } else {
                values.put(k, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
        });
        return values;
    }

    static JSONObject json(String arg) throws Exception {
        String text = arg.trim().startsWith("{") ? arg : new String(Files.readAllBytes(Paths.get(arg)), StandardCharsets.UTF_8);
        return JSON.parseObject(text);
    }
}
