/*
 * Evaluates a business rule's formula against values read from a source data model and writes the
 * result into the rule's affected field on the context's own model. execute splits the rule's
 * comma-separated dependency keys and resolves each one from sourceModel into a variable map, then
 * passes that map to calcFormulaValue, which evaluates the expression and stores the result
 * according to the target property's type. Undotted keys read a field directly, while dotted keys
 * reach into a referenced table, a multi-bill reference, an attachment or a referenced object.
 * When the expression text equals the dependency list, values are formatted with the affected
 * field's property rather than the source field's.
 */
package kd.bos.nocode.rule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.form.rule.FormRuleExecuteContext;
import kd.bos.nocode.expression.NoCodeCalcExprParser;
import kd.bos.nocode.ext.property.NoCodeAttachmentProp;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;
import kd.bos.nocode.ext.property.NoCodeProp;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class HeadFormulaBizRuleExecutor {

    private NoCodeBR br;

    private FormRuleExecuteContext executeContext;

    /**
     * Target model taken from the execute context; results are written here, while dependency
     * values are read from sourceModel.
     */
    private IDataModel model;

    private IDataModel sourceModel;

    public HeadFormulaBizRuleExecutor(NoCodeBR br, FormRuleExecuteContext executeContext, IDataModel sourceModel) {
        this.br = br;
        this.executeContext = executeContext;
        this.model = executeContext.getModel();
        this.sourceModel = sourceModel;
    }

    /**
     * Fills one map entry per dependency key, usually null for empty sources, then evaluates; any
     * exception, including a NumberFormatException from bad primary keys, goes to the catch block
     * at the end.
     */
    public void execute(ExpressionParameter parameter) {
        try (EntityTraceSpan span = EntityTracer.create("HeadFormulaBizRuleExecutor", "execute")) {
            // Keyed by the raw dependency key string, which is the variable name the expression
            // parser looks up.
            Map<String, Object> var = new HashMap<String, Object>(16);

            /* 将规则依赖参数转为规则表达式参数 */
            String depKeys = br.getDepFldKeys();
            // 参数为空直接执行规则表达式
            if (StringUtils.isBlank(depKeys)) {
                // With no dependencies the expression is evaluated against an empty variable map.
                this.calcFormulaValue(parameter, var);
                return;
            }

            // 获取规则目标字段
            IDataEntityProperty affectProp = this.model.getProperty(br.getAffectFldKeys());
            // isFormulaExpression becomes false when the expression is just the dependency list,
            // e.g. expression "fname" with depKeys "FNAME"; values are then formatted for the
            // affected field via affectProp rather than their own property.
            boolean isFormulaExpression = true;
            if (parameter.getExpression().equalsIgnoreCase(depKeys)) {
                isFormulaExpression = false;
            }

            String[] depKeyArray = depKeys.split(",");
            for (String depKey : depKeyArray) {
                // Only NoCodeProp and NoCodeRefBillTableProp are settled here; other undotted keys
                // fall through to the code below with fieldSplits holding just the key.
                if (depKey.indexOf(".") == -1) {
                    Object val = this.sourceModel.getValue(depKey);
                    IDataEntityProperty p = this.sourceModel.getProperty(depKey);
                    IDataEntityProperty sourceProp = p;
                    if (!isFormulaExpression) {
                        sourceProp = affectProp;
                    }
                    if (p instanceof NoCodeProp) {
                        val = ((NoCodeProp) p).getDBValue(val, sourceProp);
                        var.put(depKey, val);
                        continue;
                    } else if (p instanceof NoCodeRefBillTableProp) {
                        // A reference table's value lives in its reference-bill field, not in the
                        // table key itself.
                        String refBillKey = ((NoCodeRefBillTableProp) p).getRefBillKey();
                        Object refValue = this.sourceModel.getValue(refBillKey);
                        if (refValue == null) {
                            var.put(depKey, null);
                            continue;
                        }
                        // getMulti() of 0 means a single reference, so a loaded object is reduced
                        // to its primary key; otherwise the stored value is passed on unchanged.
                        if (((NoCodeRefBillTableProp) p).getMulti() == 0) {
                            if (refValue instanceof DynamicObject) {
                                DynamicObject dobj = (DynamicObject) refValue;
                                val = dobj.getPkValue();
                            } else {
                                val = refValue;
                            }
                        } else {
                            val = refValue;
                        }
                        var.put(depKey, val);
                        continue;
                    }
                    // 其他类型的字段按下面的通用逻辑处理
                }
                // For example "ftable.fname" gives ["ftable", "fname"], and a four-part key ending
                // in a field name reaches through an "fbasedataid" collection.
                String[] fieldSplits = depKey.split("\\."); // 字段
                IDataEntityProperty property = this.sourceModel.getProperty(fieldSplits[0]);

                // 从表主信息
                if (property instanceof NoCodeRefBillTableProp) {
                    // An empty table whose reference field in the target model is set gets its
                    // view refreshed first; the collection is then read again rather than reusing
                    // this reference.
                    DynamicObjectCollection collection = this.sourceModel.getEntryEntity(fieldSplits[0]);
                    if (collection.size() == 0) {
                        NoCodeRefBillTableProp tableProp = ((NoCodeRefBillTableProp) property);
                        if (this.model.getValue(tableProp.getRefBillKey()) != null) {
                            this.executeContext.getView().updateView(tableProp.getName());
                        }
                    }
                    collection = this.sourceModel.getEntryEntity(fieldSplits[0]);
                    if (collection.size() == 0) {
                        var.put(depKey, null);
                    } else if (depKey.indexOf("fbasedataid") != -1) {// 资料字段
                        DynamicObjectCollection col = collection.get(0).getDynamicObjectCollection(fieldSplits[1]);
                        if (col.isEmpty()) {
                            var.put(depKey, null);
                        } else if (fieldSplits.length == 4) {
                            List<DynamicObject> objs = NoCodeProp.sortAttachment(col);
                            DynamicObject obj = objs.get(0).getDynamicObject("fbasedataid");
                            var.put(depKey, obj.get(fieldSplits[3]));
                        } else {
                            var.put(depKey, col);
                        }
                    } else {
                        IDataEntityProperty sourceProp = getSourceProp(isFormulaExpression, affectProp, fieldSplits[1], collection.getDynamicObjectType());
                        // A null display value becomes a single space; with several rows the
                        // values are comma-joined, e.g. "a", null, "b" gives "a, ,b".
                        if (collection.size() == 1) {
                            var.put(depKey, NoCodeProp.getDisplayValue(collection.get(0), fieldSplits[1], sourceProp) == null ? " " : NoCodeProp.getDisplayValue(collection.get(0), fieldSplits[1], sourceProp));
                        } else {
                            String val = collection.stream()
                                    .map((o) -> NoCodeProp.getDisplayValue(o, fieldSplits[1], sourceProp) == null ? " " : NoCodeProp.getDisplayValue(o, fieldSplits[1], sourceProp))
                                    .map(Object::toString)
                                    .collect(Collectors.joining(","));
                            var.put(depKey, val);
                        }
                    }
                } else if (property instanceof NoCodeMulRefBillProp) {// 多单据
                    // The multi-bill field holds primary keys as a comma-separated string such as
                    // "101,102"; each part must parse as a long.
                    String pks = (String) this.sourceModel.getValue(fieldSplits[0]);
                    if (StringUtils.isBlank(pks)) {
                        var.put(depKey, null);
                    } else {
                        List<Long> pkList = new ArrayList<>(10);
                        String[] pkArray = pks.split(",");
                        NoCodeMulRefBillProp prop = (NoCodeMulRefBillProp) property;
                        MainEntityType entityType = EntityMetadataCache.getDataEntityType(prop.getBillEntityId());
                        for (int i = 0; i < pkArray.length; i++) {
                            pkList.add(Long.parseLong(pkArray[i]));
                        }
                        DynamicObject[] bills = BusinessDataServiceHelper.load(pkList.toArray(new Object[0]), entityType);
                        // Bills that no longer exist are not returned by load, so an empty array
                        // yields null.
                        if (bills.length == 0) {// the bills were deleted
                            var.put(depKey, null);
                        } else if (depKey.indexOf("fbasedataid") != -1) {// 资料字段
                            DynamicObjectCollection col = bills[0].getDynamicObjectCollection(fieldSplits[1]);
                            if (col.isEmpty()) {
                                var.put(depKey, null);
                            } else if (fieldSplits.length == 4) {
                                List<DynamicObject> objs = NoCodeProp.sortAttachment(col);
                                DynamicObject obj = objs.get(0).getDynamicObject("fbasedataid");
                                var.put(depKey, obj.get(fieldSplits[3]));
                            } else {
                                var.put(depKey, col);
                            }
                        } else {
                            // Only the first loaded bill's type is used for the property lookup,
                            // and the same property formats every bill's value.
                            IDataEntityProperty sourceProp = getSourceProp(isFormulaExpression, affectProp, fieldSplits[1], bills[0].getDynamicObjectType());
                            if (bills.length == 1) {
                                var.put(depKey, NoCodeProp.getDisplayValue(bills[0], fieldSplits[1], sourceProp) == null ? " " : NoCodeProp.getDisplayValue(bills[0], fieldSplits[1], sourceProp));
                            } else {
                                String val = Arrays.stream(bills).map((o) -> NoCodeProp.getDisplayValue(o, fieldSplits[1], sourceProp) == null ? " " : NoCodeProp.getDisplayValue(o, fieldSplits[1], sourceProp))
                                        .map(Object::toString)
                                        .collect(Collectors.joining(","));
                                var.put(depKey, val);
                            }
                        }
                    }
                } else if (property instanceof NoCodeAttachmentProp) {// 关联附件
                    // Attachment keys take their field name from the third segment, read from the
                    // first attachment's "fbasedataid" object after sorting.
                    DynamicObjectCollection col = this.sourceModel.getDataEntity().getDynamicObjectCollection(fieldSplits[0]);
                    if (col.isEmpty()) {
                        var.put(depKey, null);
                    } else {
                        List<DynamicObject> objs = NoCodeProp.sortAttachment(col);
                        DynamicObject obj = objs.get(0).getDynamicObject("fbasedataid");
                        var.put(depKey, obj.get(fieldSplits[2]));
                    }
                } else {// 从单据头/从单据头-高级关联

                    // 从表字段
                    DynamicObject obj = this.sourceModel.getDataEntity().getDynamicObject(fieldSplits[0]);
                    if (obj == null) {
                        var.put(depKey, null);
                    } else if (depKey.indexOf("fbasedataid") != -1) {// 资料字段
                        DynamicObjectCollection col = obj.getDynamicObjectCollection(fieldSplits[1]);
                        if (col.isEmpty()) {
                            var.put(depKey, null);
                        } else {
                            List<DynamicObject> objs = NoCodeProp.sortAttachment(col);
                            DynamicObject attObj = objs.get(0).getDynamicObject("fbasedataid");
                            // Here the field name is the fourth segment, looked up on the
                            // attachment object's own type.
                            IDataEntityProperty sourceProp = getSourceProp(isFormulaExpression, affectProp, fieldSplits[3], attObj.getDynamicObjectType());
                            var.put(depKey, NoCodeProp.getDisplayValue(attObj, fieldSplits[3], sourceProp));
                        }
                    } else {// 普通字段
                        IDataEntityProperty prop = obj.getDynamicObjectType().getProperty(fieldSplits[1]);
                        // A table field inside the referenced object is resolved through its
                        // reference-bill field, following the same single/multi rule as the
                        // undotted case.
                        if (prop instanceof NoCodeRefBillTableProp) { // 引用从表的主实体字段
                            NoCodeRefBillTableProp tableProp = (NoCodeRefBillTableProp) prop;
                            String refBillKey = tableProp.getRefBillKey();
                            Object refValue = obj.get(refBillKey);
                            Object val = null;
                            if (tableProp.getMulti() == 0) {
                                if (refValue instanceof DynamicObject) {
                                    DynamicObject dobj = (DynamicObject) refValue;
                                    val = dobj.getPkValue();
                                } else {
                                    val = refValue;
                                }
                            } else {
                                val = refValue;
                            }
                            var.put(depKey, val);
                        } else {
                            IDataEntityProperty sourceProp = getSourceProp(isFormulaExpression, affectProp, fieldSplits[1], obj.getDynamicObjectType());
                            Object value = NoCodeProp.getDisplayValue(obj, fieldSplits[1], sourceProp);
                            // Only formula mode replaces null with an empty string; in copy mode
                            // null is passed through so the target can be cleared.
                            if (isFormulaExpression && value == null) {
                                value = "";
                            }
                            var.put(depKey, value);
                        }
                    }
                }
            }
            this.calcFormulaValue(parameter, var);
        } catch (Exception exc) {
            // A fresh span is opened just to rethrow the caught exception through throwException.
            try (EntityTraceSpan span = EntityTracer.create("HeadFormulaBizRuleExecutor", "execute")) {
                span.throwException(exc);
            }
        }
    }

    /**
     * Looks up fieldKey on entityType, but in copy mode returns affectProp instead, so formatting
     * follows the target field.
     */
    private IDataEntityProperty getSourceProp(boolean isFormulaExpression, IDataEntityProperty affectProp, String fieldKey, DynamicObjectType entityType) {
        IDataEntityProperty sourceProp = entityType.getProperty(fieldKey);
        if (!isFormulaExpression) {
            sourceProp = affectProp;
        }
        return sourceProp;
    }

    /**
     * Evaluates the expression with the collected variables and writes the value to the affected
     * field; if that field is not found in the model, nothing is written.
     */
    private void calcFormulaValue(ExpressionParameter parameter, Map<String, Object> var) {
        try (EntityTraceSpan span = EntityTracer.create("HeadFormulaBizRuleExecutor", "calcFormulaValue")) {
            span.addLocaleTag("var:", var);
            Object val = NoCodeCalcExprParser.getExpressionValue(parameter, var);
            span.addLocaleTag("val:", val);
            IDataEntityProperty property = this.model.getProperty(br.getAffectFldKeys());
            if (property != null) {
                if (property instanceof NoCodeProp) {
                    NoCodeProp prop = (NoCodeProp)property;
                    // No-code fields normalise the raw result with formatDefValue before storing
                    // it through setDBValue.
                    Object value = prop.formatDefValue(val);
                    prop.setDBValue(this.model, br.getAffectFldKeys(), value);
                } else if (property instanceof NoCodeRefBillTableProp) {
                    NoCodeRefBillTableProp tableProp = (NoCodeRefBillTableProp)property;
                    String refBillKey = tableProp.getRefBillKey();
                    // For a reference-table target the result becomes the reference-bill value,
                    // and existing table rows are cleared, the entry cache updated and the table
                    // view refreshed.
                    this.model.setValue(refBillKey, val);
                    // 清空从数据
                    DynamicObjectCollection collection = this.model.getEntryEntity(tableProp.getName());
                    collection.clear();
                    this.model.updateEntryCache(collection);
                    this.executeContext.getView().updateView(tableProp.getName());
                } else {
                    // Any other property type receives the evaluated value as is through setValue.
                    this.model.setValue(br.getAffectFldKeys(), val);
                }
            }
        } catch (Exception exc) {
            try (EntityTraceSpan span = EntityTracer.create("HeadFormulaBizRuleExecutor", "calcFormulaValue")) {
                span.throwException(exc);
            }
        }
    }

}
