/*
 * A form business rule that either computes a field value or sets control states, configured
 * through its setters before execute runs. execute dispatches on ruleType. For "1" it parses the
 * precondition as a value spec and runs a formula or hands off to the query-form executor. A
 * formula on a header field goes to HeadFormulaBizRuleExecutor; a formula on an entry field is
 * evaluated row by row here. For other rule types it checks the condition list against the first
 * handed row or the model, then applies each trueAction to the view. The data read by value rules
 * may come from a parent page's model when parentPageId names one.
 */
package kd.bos.nocode.rule;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.entity.rule.BizRule;
import kd.bos.form.IFormView;
import kd.bos.form.rule.FormRuleExecuteContext;
import kd.bos.nocode.expression.NoCodeCalcExprParser;
import kd.bos.nocode.ext.property.NoCodeProp;
import kd.bos.nocode.utils.NcEntityTypeUtil;

/**
 * 无代码业务规则。
 * 规则类型 "1" 为取值规则：前置条件是 {"valueType":..,"value":..}，valueType 1 为公式（交给
 * HeadFormulaBizRuleExecutor；目标为分录字段 "分录.字段" 时按行计算），2 为查询表单（交给 QueryFormExecutor）。
 * 其他规则在前置条件成立时把 trueActions 设到控件状态上；前置条件为空或 "force:true" 时总成立，
 * 条件列表 [{"fieldName":..,"compareType":..,"value":..}] 要求每一条都成立。
 */
public class NoCodeBR extends BizRule {

    /**
     * Compared after trimming, so surrounding spaces still count as forced.
     */
    public static final String FORCE_TRUE = "force:true";
    public static final int VALUE_TYPE_FORMULA = 1;
    public static final int VALUE_TYPE_QUERY_FORM = 2;

    /**
     * Comma-separated field keys used as formula variables; an entry field is written
     * "entry.field".
     */
    private String depFldKeys;
    /**
     * A single target key, passed as is to getProperty and setValue.
     */
    private String affectFldKeys;
    /**
     * Only "1" selects a value rule; any other value, null included, selects a control-state rule.
     */
    private String ruleType;
    private String sourceType;
    private String parentPageId;
    /**
     * Each map holds an actionType number and a fieldName given as a collection or a
     * comma-separated string.
     */
    private List<Map<String, Object>> trueActions;

    public String getDepFldKeys() {
        return depFldKeys;
    }

    public void setDepFldKeys(String depFldKeys) {
        this.depFldKeys = depFldKeys;
    }

    public String getAffectFldKeys() {
        return affectFldKeys;
    }

    public void setAffectFldKeys(String affectFldKeys) {
        this.affectFldKeys = affectFldKeys;
    }

    public String getRuleType() {
        return ruleType;
    }

    public void setRuleType(String ruleType) {
        this.ruleType = ruleType;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public List<Map<String, Object>> getTrueActions() {
        return trueActions;
    }

    public void setTrueActions(List<Map<String, Object>> trueActions) {
        this.trueActions = trueActions;
    }

    @Override
    public void execute(FormRuleExecuteContext context) {
        if ("1".equals(ruleType)) {
            executeValueRule(context);
            return;
        }
        // With no actions the precondition is not even evaluated.
        if (trueActions != null && checkPreCondition(context)) {
            for (Map<String, Object> action : trueActions) {
                applyAction(context.getView(), action);
            }
        }
    }

    private void executeValueRule(FormRuleExecuteContext context) {
        // The precondition must be a JSON object here. A missing valueType becomes the text
        // "null", and parseInt then throws NumberFormatException.
        Map<String, Object> valMap = (Map) SerializationUtils.fromJsonString(getPreCondition(), Map.class);
        int valueType = Integer.parseInt(String.valueOf(valMap.get("valueType")));
        IDataModel sourceModel = getSourceModel(context);
        if (valueType == VALUE_TYPE_FORMULA) {
            String expression = NcEntityTypeUtil.getRuntimeExpression((String) valMap.get("value"));
            // A null or unknown key gives a null target, which falls through to the header
            // executor.
            IDataEntityProperty target = affectFldKeys == null ? null : context.getModel().getProperty(affectFldKeys);
            if (target != null && target.getParent() instanceof EntryType) {
                executeEntryFormula(context, sourceModel, target, new ExpressionParameter(expression));
                return;
            }
            new HeadFormulaBizRuleExecutor(this, context, sourceModel).execute(new ExpressionParameter(expression));
        } else if (valueType == VALUE_TYPE_QUERY_FORM) {
            new QueryFormExecutor(this, context, sourceModel).execute();
        }
    }

    /**
     * 分录字段公式：对规则拿到的分录行（拿到表头时对每一行）用该行的值计算，写回该行
     */
    private void executeEntryFormula(FormRuleExecuteContext context, IDataModel sourceModel, IDataEntityProperty target, ExpressionParameter parameter) {
        String entry = target.getParent().getName();
        IDataModel model = context.getModel();
        // Assumes the context hands at least one row.
        RowDataEntity handed = context.getDataEntities().get(0);
        // True when the rule fired on a row of this entry itself. For example, a handed entry row
        // at index 3 computes only row 3, while a handed header row with 5 entry rows recomputes
        // rows 0 to 4.
        boolean oneRow = entry.equals(handed.getDataEntity().getDynamicObjectType().getName());
        DynamicObjectCollection rows = model.getEntryEntity(entry);
        int from = oneRow ? handed.getRowIndex() : 0;
        for (int i = from; i < (oneRow ? from + 1 : rows.size()); i++) {
            try {
                Map<String, Object> var = new HashMap<>(16);
                // depFldKeys must be set here. Keys prefixed with this entry are read from row i
                // of the current model's entry, and all other keys from the source model's header.
                for (String key : depFldKeys.split(",")) {
                    IDataEntityProperty p = sourceModel.getProperty(key);
                    Object val = key.startsWith(entry + ".") ? rows.get(i).get(p.getName()) : sourceModel.getValue(key);
                    // NoCodeProp values are turned into their stored form before they reach the
                    // expression.
                    var.put(key, p instanceof NoCodeProp ? ((NoCodeProp) p).getDBValue(val, p) : val);
                }
                Object val = NoCodeCalcExprParser.getExpressionValue(parameter, var);
                // A NoCodeProp target formats the result as its default value and writes it to row
                // i through setDBValue.
                if (target instanceof NoCodeProp) {
                    ((NoCodeProp) target).setDBValue(model, affectFldKeys, ((NoCodeProp) target).formatDefValue(val), i);
                } else {
                    model.setValue(affectFldKeys, val, i);
                }
            } catch (Exception exc) {
                try (EntityTraceSpan span = EntityTracer.create("NoCodeBR", "executeEntryFormula")) {
                    span.throwException(exc);
                }
            }
        }
    }

    /**
     * 规则来自父页面（按钮联动）时取父页面的模型
     */
    private IDataModel getSourceModel(FormRuleExecuteContext context) {
        // A blank id, a page that is not open or a page without a model all fall back to the
        // rule's own model.
        if (StringUtils.isNotBlank(parentPageId)) {
            IFormView parent = context.getView().getView(parentPageId);
            if (parent != null && parent.getModel() != null) {
                return parent.getModel();
            }
        }
        return context.getModel();
    }

    private boolean checkPreCondition(FormRuleExecuteContext context) {
        String pre = getPreCondition();
        if (StringUtils.isBlank(pre) || FORCE_TRUE.equals(pre.trim())) {
            return true;
        }
        // Any other non-blank text, a JSON object for instance, is false, so the actions are not
        // applied.
        if (!pre.trim().startsWith("[")) {
            return false;
        }
        List<Map<String, Object>> conditions = (List) SerializationUtils.fromJsonString(pre, List.class);
        // Every condition must hold; an empty list passes.
        for (Map<String, Object> c : conditions) {
            String field = (String) c.get("fieldName");
            if (!compare(getFieldValue(context, field), String.valueOf(c.get("compareType")), c.get("value"))) {
                return false;
            }
        }
        return true;
    }

    /**
     * A property on the first handed row wins. Otherwise the header model is used, and an unknown
     * field gives null, which satisfies "501".
     */
    private Object getFieldValue(FormRuleExecuteContext context, String field) {
        List<RowDataEntity> rows = context.getDataEntities();
        if (rows != null && !rows.isEmpty()) {
            DynamicObject row = rows.get(0).getDataEntity();
            if (row.containsProperty(field)) {
                return row.get(field);
            }
        }
        IDataModel model = context.getModel();
        return model.getProperty(field) == null ? null : model.getValue(field);
    }

    /**
     * 比较符：501 为空，502 不为空，= != > >= < <=，like（包含）
     */
    public static boolean compare(Object actual, String compareType, Object expected) {
        // Only the first element of a list value is compared; an empty list counts as null.
        if (expected instanceof Collection) {
            Collection<?> list = (Collection<?>) expected;
            expected = list.isEmpty() ? null : list.iterator().next();
        }
        switch (compareType) {
            case "501":
                return isEmpty(actual);
            case "502":
                return !isEmpty(actual);
            case "like":
                // Substring test on the text forms; null on either side is false.
                return actual != null && expected != null && actual.toString().contains(expected.toString());
            case "=":
            case "!=":
            case ">":
            case ">=":
            case "<":
            case "<=":
                // compareValues orders null below everything, so "=" with both sides null is true.
                // The actual-not-null guards below keep a null actual from matching an ordering
                // test: actual null against 5 gives cmp -1, yet "<" is false.
                int cmp = compareValues(actual, expected);
                switch (compareType) {
                    case "=":
                        return cmp == 0;
                    case "!=":
                        return cmp != 0;
                    case ">":
                        return cmp > 0 && actual != null;
                    case ">=":
                        return cmp >= 0 && actual != null;
                    case "<":
                        return cmp < 0 && actual != null;
                    default:
                        return cmp <= 0 && actual != null;
                }
            // An unknown operator never matches; a missing compareType arrives as the text "null"
            // and lands here too.
            default:
                return false;
        }
    }

    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        // Only the actual side is reduced to its primary key; the expected side is used as given.
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        try {
            // Both sides parse as numbers, so "2" vs "10" gives -1 (text order would give 1) and
            // "2.0" equals "2". Otherwise the untrimmed texts are compared lexically.
            return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
        } catch (NumberFormatException e) {
            return a.toString().compareTo(b.toString());
        }
    }

    private static boolean isEmpty(Object v) {
        // Null, blank strings, empty collections and numeric zero count as empty. Other objects, a
        // DynamicObject for instance, never do.
        if (v == null || v instanceof String && StringUtils.isBlank((String) v)) {
            return true;
        }
        if (v instanceof Collection) {
            return ((Collection<?>) v).isEmpty();
        }
        return v instanceof Number && new BigDecimal(v.toString()).signum() == 0;
    }

    private static void applyAction(IFormView view, Map<String, Object> action) {
        // actionType must be numeric text, else parseInt throws. An unknown number yields null and
        // the method returns before any state changes.
        ActionTypeEnum type = ActionTypeEnum.of(Integer.parseInt(String.valueOf(action.get("actionType"))));
        Object names = action.get("fieldName");
        // A null fieldName gives no keys, so setControlState is called with an empty key list.
        String[] keys = names instanceof Collection ? ((Collection<?>) names).stream().map(String::valueOf).toArray(String[]::new)
                : names == null ? new String[0] : names.toString().split(",");
        if (type == null) {
            return;
        }
        switch (type) {
            // Normal restores visible, editable and enabled but leaves mustInput as it was.
            case Normal:
                view.setControlState("visible", true, keys);
                view.setControlState("readOnly", false, keys);
                view.setControlState("disabled", false, keys);
                break;
            case MustInput:
                view.setControlState("mustInput", true, keys);
                break;
            case NonMustInput:
                view.setControlState("mustInput", false, keys);
                break;
            case Readonly:
                view.setControlState("readOnly", true, keys);
                break;
            case Hidden:
                view.setControlState("visible", false, keys);
                break;
            // Reached only by Disabled.
            default:
                view.setControlState("disabled", true, keys);
                break;
        }
    }
}
