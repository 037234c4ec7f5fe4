/*
 * Resolves a query-form default value. It parses the rule expression and loads the other form's
 * records with only the mapped columns, condition columns and id. It then collects each
 * condition's expected value and returns the mapped fields of the first record that passes every
 * condition. getCurrentValue supplies values for conditions that refer to a current-form field,
 * preferring the event's row over the model.
 */
package kd.bos.nocode.mservice.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.rule.RaiseEventSource;
import kd.bos.nocode.mservice.NoCodeDefValueCalculatorService;
import kd.bos.nocode.rule.NoCodeBR;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 查询表单取值。表达式：
 * {"valueType":2,"value":{"formId":"另一表单","conditions":[{"fieldName":"另一表单字段","compareType":"=",
 * "field":"本表单字段" 或 "value":常量}],"fields":{"本表单目标字段":"另一表单字段"}}}
 * 取第一条满足全部条件的记录；条件引用的本表单字段无值时不取。
 */
public class NoCodeDefValueCalculatorServiceImpl implements NoCodeDefValueCalculatorService {

    @Override
    public Map<String, Object> getQueryFormRecord(String expression, RaiseEventSource event, IDataModel model, IDataModel sourceModel) {
        Map<String, Object> exp = (Map) SerializationUtils.fromJsonString(expression, Map.class);
        Object value = exp.get("value");
        // The value part may arrive as a map or as a JSON string nested in the expression, and
        // both give the same query map.
        Map<String, Object> query = value instanceof Map ? (Map) value : (Map) SerializationUtils.fromJsonString(String.valueOf(value), Map.class);
        Map<String, String> fields = (Map) query.get("fields");
        // Missing conditions give an empty list, so the first record the query returns matches.
        List<Map<String, Object>> conditions = query.get("conditions") == null ? Collections.emptyList() : (List) query.get("conditions");

        // The LinkedHashSet drops repeated column names, so a field that is both mapped and used
        // in a condition is selected once.
        Set<String> select = new LinkedHashSet<>(fields.values());
        select.add("id");
        for (Map<String, Object> c : conditions) {
            select.add((String) c.get("fieldName"));
        }
        String entityNumber = NcEntityTypeUtil.getRealBillEntityNumber((String) query.get("formId"));
        // No filter is passed, so every record of the entity is loaded and matching happens in
        // memory below.
        DynamicObjectCollection records = QueryServiceHelper.query(entityNumber, String.join(",", select), new QFilter[0]);

        // expected is filled in condition order, so expected.get(i) lines up with
        // conditions.get(i) in the matching loop.
        List<Object> expected = new ArrayList<>(conditions.size());
        for (Map<String, Object> c : conditions) {
            String field = (String) c.get("field");
            // A condition with a field takes the current form's value; otherwise its constant
            // value is used.
            Object v = field == null ? c.get("value") : getCurrentValue(field, event, sourceModel);
            // 本表单字段无值时不取记录
            if (v == null || StringUtils.isBlank(v.toString())) {
                return null;
            }
            expected.add(v);
        }
        for (DynamicObject record : records) {
            boolean match = true;
            // The inner loop stops at the first failed condition, and the query's record order
            // decides which match counts as first.
            for (int i = 0; i < conditions.size() && match; i++) {
                Map<String, Object> c = conditions.get(i);
                match = NoCodeBR.compare(record.get((String) c.get("fieldName")), String.valueOf(c.get("compareType")), expected.get(i));
            }
            if (match) {
                Map<String, Object> result = new LinkedHashMap<>();
                // Result keys are the current form's target fields, with values from the matched
                // record's source columns, in the order of the fields map.
                fields.forEach((target, src) -> result.put(target, record.get(src)));
                return result;
            }
        }
        // Reached when no record matches, including when the query returns no rows.
        return null;
    }

    /**
     * 本表单字段的值：事件所在行有该字段时取该行，否则取模型
     */
    private Object getCurrentValue(String field, RaiseEventSource event, IDataModel sourceModel) {
        // Only the first row of the event is consulted. With no event row, or a row lacking the
        // field, the model value is used.
        if (event != null && event.getDataEntities() != null && !event.getDataEntities().isEmpty()) {
            RowDataEntity row = event.getDataEntities().get(0);
            if (row.getDataEntity().containsProperty(field)) {
                return row.getDataEntity().get(field);
            }
        }
        // Checking getProperty first gives null for a field the model lacks instead of calling
        // getValue on it. A reference value is reduced to its primary key so it can be compared
        // with the other form's column.
        Object v = sourceModel.getProperty(field) == null ? null : sourceModel.getValue(field);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }
}
