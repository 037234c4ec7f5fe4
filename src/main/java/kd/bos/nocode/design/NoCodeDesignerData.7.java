package kd.bos.nocode.design;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.businessfield.AmountField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.GeoPointField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.ext.metadata.entity.NoCodeRefBillTable;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeMulRefBillField;
import kd.bos.nocode.utils.FormMetaUtil;

public class NoCodeDesignerData {

    private static final String[] NUMBERS = new String[] {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};

    /**
     * Only an ASCII digit 0-9 counts, checked after trimming, so " 7ab" is true and a blank or
     * null string is false.
     */
    protected boolean startWithNumber(String str) {
        if (StringUtils.isBlank(str)) {
            return false;
        }
        return StringUtils.startsWithAny(str.trim(), NUMBERS);
    }

    /**
     * 设置实体必填和表名
     * 
     * @param entityMetadata 当前元数据
     * @param oldEntityMetadata 旧元数据
     */
    private void fixupEntry(EntityMetadata entityMetadata, EntityMetadata oldEntityMetadata) {
        List<Entity<?, ?>> entitys = entityMetadata.getEntitys();
        if (entitys.isEmpty()) {
            return;
        }
        for (Entity<?, ?> entity : entitys) {
            genTableName(entity, oldEntityMetadata);
            if (entity instanceof EntryEntity) {
                setEntryMustInput((EntryEntity)entity, entityMetadata);
            }
        }
    }

    /**
     * 设置表名
     * 
     * @param entity 当前实体
     * @param oldEntityMetadata 旧元数据
     */
    private void genTableName(Entity<?, ?> entity, EntityMetadata oldEntityMetadata) {
        if (entity instanceof NoCodeRefBillTable) {
            entity.setTableName(null);
            return;
        }
        if (StringUtils.isNotBlank(entity.getTableName())) {
            return;
        }
        EntryEntity oldEntity = oldEntityMetadata.getEntryById(entity.getId());
        String tableName;
        if (oldEntity != null && StringUtils.isNotBlank(oldEntity.getTableName())) {
            tableName = oldEntity.getTableName();
        } else {
            tableName = String.format("%s%s", "t_nc_",
                FormMetaUtil.genIdUrlFriendly());
        }
        entity.setTableName(tableName);
    }

    /**
     * 修正表单引用字段
     * 
     * @param formMeta 元数据
     */
    private void fixupRefField(FormMetadata formMeta) {
        EntityMetadata em = formMeta.getEntityMetadata();
        List<EntityItem<?>> items = em.getItems();
        Map<String, EntityItem<?>> key2Item =
            items.stream().collect(Collectors.toMap(AbstractElement::getKey, Function.identity()));

        List<ControlAp<?>> controlAps = formMeta.getItems();
        Map<String, ControlAp<?>> key2Ap =
            controlAps.stream().collect(Collectors.toMap(AbstractElement::getKey, Function.identity()));

        for (Map.Entry<String, EntityItem<?>> map : key2Item.entrySet()) {
            EntityItem<?> item = map.getValue();
            if (item instanceof NoCodeRefBillTable) {
                NoCodeRefBillTable refBillTable = (NoCodeRefBillTable)item;
                if (em.getItemById(refBillTable.getRefBillId()) == null) {
                    items.remove(item);
                    ControlAp<?> ap = key2Ap.get(item.getKey());
                    controlAps.remove(ap);
                }
            } else if (item instanceof NoCodeMulRefBillField) {
                NoCodeMulRefBillField refBillField = (NoCodeMulRefBillField)item;
                // A reference field with a blank table id is never removed here.
                if (!StringUtils.isBlank(refBillField.getRefTableId()) && refBillField.getParentId().length() != 3) {
                    if (em.getItemById(refBillField.getRefTableId()) == null) {
                        items.remove(item);
                        ControlAp<?> ap = key2Ap.get(item.getKey());
                        controlAps.remove(ap);
                    }
                }
            }
        }
    }

    /**
     * 修正单据引用类型
     * 
     * @param entityMetadata 当前元数据
     * @param oldEntityMetadata 旧元数据
     * @return boolean 重新刷新页面标识
     */
    private boolean fixupRefBillType(EntityMetadata entityMetadata, EntityMetadata oldEntityMetadata) {
        boolean refreshPage = false;
        List<Entity<?, ?>> entities = entityMetadata.getEntitys();
        for (Entity<?, ?> entity : entities) {
            if (entity instanceof NoCodeRefBillTable) {
                NoCodeRefBillTable refBillTable = (NoCodeRefBillTable)entity;
                // 跳过无效引用表单
                if (entityMetadata.getItemById(refBillTable.getRefBillId()) == null) {
                    continue;
                }
                if (refBillTable.isInner2Outer()) {
                    // With source form "2" the inner2Outer flag is dropped instead of asking for a
                    // page refresh.
                    if ("2".equals(refBillTable.getSourceForm())) {
                        refBillTable.getCustomProperties().remove("inner2Outer");
                    } else {
                        refreshPage = true;
                    }
                }

                // 引用列设置
                NoCodeMulRefBillField refBillField =
                    (NoCodeMulRefBillField)entityMetadata.getItemById(refBillTable.getRefBillId());
                // Links both sides by key, so the field and the table point at each other.
                refBillField.setRefTableKey(refBillTable.getKey());
                refBillTable.setRefBillKey(refBillField.getKey());
                refBillTable.setAppId(entityMetadata.getBizappId());
                // Only for source form "1" with no bill entity id on the field: it reuses the old
                // table's id if the same table existed before, so the id stays stable across
                // saves, and otherwise generates a new one. The field and the table then share
                // that one id.
                if ("1".equals(refBillTable.getSourceForm())
                    && StringUtils.isBlank(refBillField.getBillEntityId())) {
                    String formId = FormMetaUtil.genIdUrlFriendly();
                    if (oldEntityMetadata.getEntryById(refBillTable.getId()) != null) {
                        NoCodeRefBillTable oldTable =
                            (NoCodeRefBillTable)oldEntityMetadata.getEntryById(refBillTable.getId());
                        if (StringUtils.isNotBlank(oldTable.getBillEntityIdEx())) {
                            formId = oldTable.getBillEntityIdEx();
                        }
                    }
                    refBillField.setBillEntityId(formId);
                    refBillField.setBillEntityIdEx(formId);
                    refBillTable.setBillEntityIdEx(formId);
                } else {
                    // In every other case the table mirrors the field's bill entity id.
                    refBillTable.setBillEntityIdEx(refBillField.getBillEntityId());
                }
                // The table's display props fill the field's only when the field has none, so a
                // value set on the field wins.
                if (StringUtils.isBlank(refBillField.getPropsDisplay())) {
                    refBillField.setPropsDisplay(refBillTable.getPropsDisplay());
                }
            }
        }
        return refreshPage;
    }

    /**
     * 设置实体必填
     * 
     * @param entity 当前实体
     * @param entityMetadata 当前元数据
     */
    private void setEntryMustInput(EntryEntity entity, EntityMetadata entityMetadata) {
        boolean hasMustInputField =
            entityMetadata.getItems().stream().anyMatch(f -> entity.getId().equalsIgnoreCase(f.getParentId())
                && f instanceof Field && ((Field<?>)f).isMustInput());
        entity.setEntryMustInput(hasMustInputField);
    }

    /**
     * 生成字段名称
     * 
     * @param entityMetadata 当前元数据
     * @param oldEntityMetadata 旧元数据
     */
    private void genFieldName(EntityMetadata entityMetadata, EntityMetadata oldEntityMetadata) {
        List<EntityItem<?>> entityList = entityMetadata.getItems();
        for (EntityItem<?> field : entityList) {
            if (!(field instanceof Field)) {
                continue;
            }
            if (field instanceof DateRangeField) {
                DateRangeField drField = (DateRangeField)field;
                genFieldNameToDateRangeField(drField, oldEntityMetadata);
                continue;
            }

            if (StringUtils.isBlank(((Field<?>)field).getFieldName())) {
                Field<?> oldField = oldEntityMetadata.getFieldByKey(field.getKey());
                String fieldName;
                if (oldField != null && StringUtils.isNotBlank(oldField.getFieldName())) {
                    fieldName = oldField.getFieldName();
                } else {
                    fieldName =
                        String.format("%s%s", "f", FormMetaUtil.genIdUrlFriendly());
                }
                ((Field<?>)field).setFieldName(fieldName);
            }
        }
    }

    /**
     * 生成日期范围字段名称
     * 
     * @param dateRangeField 日期范围字段
     * @param oldEntityMetadata 旧元数据
     */
    private void genFieldNameToDateRangeField(DateRangeField dateRangeField, EntityMetadata oldEntityMetadata) {
        String fieldNameStart = "";
        String fieldNameEnd = "";
        Field<?> oldField = oldEntityMetadata.getFieldByKey(dateRangeField.getKey());
        if (StringUtils.isBlank(dateRangeField.getStartDateFieldName())) {
            if (oldField instanceof DateRangeField) {
                DateRangeField oldDateRangeField = (DateRangeField)oldField;
                if (StringUtils.isNotBlank(oldDateRangeField.getStartDateFieldName())) {
                    fieldNameStart = oldDateRangeField.getStartDateFieldName();
                }
            }
            if (StringUtils.isBlank(fieldNameStart)) {
                fieldNameStart =
                    String.format("%s%s", "f", FormMetaUtil.genIdUrlFriendly());
            }
            dateRangeField.setStartDateFieldName(fieldNameStart);
        }

        if (StringUtils.isBlank(dateRangeField.getEndDateFieldName())) {
            if (oldField instanceof DateRangeField) {
                DateRangeField oldDateRangeField = (DateRangeField)oldField;
                if (StringUtils.isNotBlank(oldDateRangeField.getEndDateFieldName())) {
                    fieldNameEnd = oldDateRangeField.getEndDateFieldName();
                }
            }
            if (StringUtils.isBlank(fieldNameEnd)) {
                fieldNameEnd =
                    String.format("%s%s", "f", FormMetaUtil.genIdUrlFriendly());
            }
            dateRangeField.setEndDateFieldName(fieldNameEnd);
        }
    }

    /**
     * 检查各实体内字段名称是否重复
     * 
     * @param entityMetadata 当前元数据
     */
    private void checkRepeatFieldName(EntityMetadata entityMetadata) {
        // 无路由且无表名时不校验
        if (StringUtils.isBlank(entityMetadata.getDBRouteKey())
            && StringUtils.isBlank(entityMetadata.getRootEntity().getTableName())) {
            return;
        }

        for (Entity<?, ?> entity : entityMetadata.getEntitys()) {
            // 暂不处理
            if (entity instanceof NoCodeRefBillTable) {
                continue;
            }
            // A new map for each entity: the same name in different entities is allowed.
            Map<String, Object> map = new HashMap<>(16);
            for (EntityItem<?> item : entity.getItems()) {
                if (item instanceof Field) {
                    String key = ((Field<?>)item).getFieldName();
                    if (StringUtils.isNotBlank(key) && map.containsKey(key)) {
                        Field<?> field = (Field<?>)map.get(key);
                        addRepeatFieldNameErrMsg(entityMetadata, entity, (Field<?>)item, field);
                        break;
                    } else {
                        map.put(key, item);
                        // 日期范围、时间范围、经纬度字段还需校验其生成的子字段名
                        if (item instanceof DateRangeField) {
                            DateRangeField rangeField = (DateRangeField)item;
                            String startName = rangeField.getStartDateFieldName();
                            String endName = rangeField.getEndDateFieldName();
                            if (StringUtils.isNotBlank(startName) && map.containsKey(startName)) {
                                Field<?> field = (Field<?>)map.get(startName);
                                String rangeTip = getRepeatFieldMessage(startName, rangeField, true);
                                String existFieldTip = getRepeatFieldMessage(startName, field, false);
                                String errmsg = MessageFormat.format(getDoubleFieldFormat(),
                                    entity.getName().toString(), rangeTip, existFieldTip);
                                addBuildError(2, item.getKey(), errmsg, entityMetadata);
                                break;
                            } else {
                                map.put(startName, item);
                                if (StringUtils.isNotBlank(endName) && map.containsKey(endName)) {
                                    Field<?> field = (Field<?>)map.get(endName);
                                    String rangeTip = getRepeatFieldMessage(endName, rangeField, true);
                                    String existFieldTip = getRepeatFieldMessage(endName, field, false);
                                    String errmsg = MessageFormat.format(getDoubleFieldFormat(),
                                        entity.getName().toString(), rangeTip, existFieldTip);
                                    addBuildError(2, item.getKey(), errmsg, entityMetadata);
                                    break;
                                } else {
                                    map.put(endName, item);
                                }
                            }
                        }
                        if (item instanceof TimeRangeField) {
                            TimeRangeField rangeField = (TimeRangeField)item;
                            String startName = rangeField.getStartDateFieldName();
                            String endName = rangeField.getEndDateFieldName();
                            if (StringUtils.isNotBlank(startName) && map.containsKey(startName)) {
                                Field<?> field = (Field<?>)map.get(startName);
                                String rangeTip = getRepeatFieldMessage(startName, rangeField, true);
                                String existFieldTip = getRepeatFieldMessage(startName, field, false);
                                String errmsg = MessageFormat.format(getDoubleFieldFormat(),
                                    entity.getName().toString(), rangeTip, existFieldTip);
                                addBuildError(2, item.getKey(), errmsg, entityMetadata);
                                break;
                            } else {
                                map.put(startName, item);
                                if (StringUtils.isNotBlank(endName) && map.containsKey(endName)) {
                                    Field<?> field = (Field<?>)map.get(endName);
                                    String rangeTip = getRepeatFieldMessage(endName, rangeField, true);
                                    String existFieldTip = getRepeatFieldMessage(endName, field, false);
                                    String errmsg = MessageFormat.format(getDoubleFieldFormat(),
                                        entity.getName().toString(), rangeTip, existFieldTip);
                                    addBuildError(2, item.getKey(), errmsg, entityMetadata);
                                    break;
                                } else {
                                    map.put(endName, item);
                                }
                            }
                        }
                        if (item instanceof GeoPointField) {
                            GeoPointField geoPointField = (GeoPointField)item;
                            String fieldKey = geoPointField.getLongitudeFieldName();
                            if (StringUtils.isNotBlank(fieldKey) && map.containsKey(fieldKey)) {
                                addGeoRepeatFieldNameErrMsg(entityMetadata, entity, item, fieldKey, getJdField(), map);
                                break;
                            } else {
                                map.put(fieldKey, item);
                                fieldKey = geoPointField.getLatitudeFieldName();
                                if (StringUtils.isNotBlank(fieldKey) && map.containsKey(fieldKey)) {
                                    addGeoRepeatFieldNameErrMsg(entityMetadata, entity, item, fieldKey, getWdField(),
                                        map);
                                    break;
                                } else {
                                    map.put(fieldKey, item);
                                    fieldKey = geoPointField.getAddressFieldName();
                                    if (StringUtils.isNotBlank(fieldKey) && map.containsKey(fieldKey)) {
                                        addGeoRepeatFieldNameErrMsg(entityMetadata, entity, item, fieldKey,
                                            getAddressField(), map);
                                        break;
                                    } else {
                                        map.put(fieldKey, item);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void addRepeatFieldNameErrMsg(EntityMetadata entityMetadata, Entity<?, ?> entity, Field<?> item,
        Field<?> existField) {
        String msg = ResManager.loadKDString("重复的字段名：（%1$s）%2$s(%3$s)，%4$s(%5$s)", "NoCodeDesignerData_63",
            "bos-nocode-core", entity.getName().toString(), item.getName().toString(), item.getKey(),
            existField.getName().toString(), existField.getKey());
        addBuildError(2, item.getKey(), msg, entityMetadata);
    }

    /**
     * 添加经纬度字段冲突的重复字段名称错误提示，信息格式如：重复的字段名：（单据头：经纬度.经度(jd)
     */
    private void addGeoRepeatFieldNameErrMsg(EntityMetadata entityMetadata, Entity<?, ?> entity, EntityItem<?> item,
        String fieldKey, String fieldName, Map<String, Object> map) {
        Field<?> existField = (Field<?>)map.get(fieldKey);
        String existFieldName = existField.getName().toString();
        String f = "%s.%s";
        if (existField instanceof GeoPointField) {
            GeoPointField geoPointField = (GeoPointField)existField;
            if (fieldKey.equals(geoPointField.getLongitudeFieldName())
                && !getJdField().equals(fieldName)) {
                existFieldName = String.format(f, geoPointField.getName(), getJdField());
            }
            if (fieldKey.equals(geoPointField.getLatitudeFieldName()) && !getWdField().equals(fieldName)) {
                existFieldName = String.format(f, geoPointField.getName(), getWdField());
            }
            if (fieldKey.equals(geoPointField.getAddressFieldName())
                && !getAddressField().equals(fieldName)) {
                existFieldName = String.format(f, geoPointField.getName(), getAddressField());
            }
        }

        String errorMsg = ResManager.loadKDString("重复的字段名：（%1$s）%2$s(%3$s)，%4$s(%5$s)", "NoCodeDesignerData_63",
            "bos-nocode-core", entity.getName().toString(),
            String.format(f, item.getName().toString(), fieldName), item.getKey(), existFieldName, existField.getKey());
        addBuildError(2, item.getKey(), errorMsg, entityMetadata);
    }

    /**
     * 生成重复字段的提示信息
     * 
     * @param startField true-开始日期字段，false-结束日期字段
     */
    private String getRepeatFieldMessage(String existKey, Field<?> field, boolean startField) {
        String repeatTip = null;
        if (field instanceof DateRangeField) {
            DateRangeField dateRangeField = (DateRangeField)field;
            String startDateFieldKey = dateRangeField.getStartDateFieldName();
            String endDateFieldKey = dateRangeField.getEndDateFieldName();
            boolean fieldSame = StringUtils.containsIgnoreCase(startDateFieldKey, endDateFieldKey);
            if (fieldSame && startField || (!fieldSame) && StringUtils.equalsIgnoreCase(startDateFieldKey, existKey)) {
                repeatTip = String.format("%s.%s（%s）", dateRangeField.getName(),
                    ResManager.loadKDString("开始日期字段", "NoCodeDesignerData_130", "bos-nocode-core"),
                    dateRangeField.getStartDateFieldKey());
            } else {
                repeatTip = String.format("%s.%s（%s）", dateRangeField.getName(),
                    ResManager.loadKDString("结束日期字段", "NoCodeDesignerData_131", "bos-nocode-core"),
                    dateRangeField.getEndDateFieldKey());
            }

        } else if (field instanceof TimeRangeField) {
            TimeRangeField timeRangeField = (TimeRangeField)field;
            String startDateFieldKey = timeRangeField.getStartDateFieldName();
            String endDateFieldKey = timeRangeField.getEndDateFieldName();
            boolean fieldSame = StringUtils.containsIgnoreCase(startDateFieldKey, endDateFieldKey);
            if (fieldSame && startField || (!fieldSame) && StringUtils.equalsIgnoreCase(startDateFieldKey, existKey)) {
                repeatTip = String.format("%s.%s（%s）", timeRangeField.getName(),
                    ResManager.loadKDString("结束字段名", "NoCodeDesignerData_132", "bos-nocode-core"),
                    timeRangeField.getStartDateFieldKey());
            } else {
                repeatTip = String.format("%s.%s（%s）", timeRangeField.getName(),
                    ResManager.loadKDString("结束字段名", "NoCodeDesignerData_133", "bos-nocode-core"),
                    timeRangeField.getEndDateFieldKey());
            }

        } else {
            repeatTip = String.format("%s（%s）", field.getName().getLocaleValue(), field.getFieldName());
        }
        return repeatTip;
    }

    /**
     * 检查数字字段小数位数是否小于最大长度
     * 
     * @param field 当前字段
     * @param entityMetadata 实体元数据
     * @param oldEntityMetadata 旧实体元数据
     */
    private void checkDecimalScale(DecimalField field, EntityMetadata entityMetadata,
        EntityMetadata oldEntityMetadata) {
        if (field.getScale() >= field.getPrecision()) {
            String errorMsg = ResManager.loadKDString("小数位数大于等于最大长度。", "NoCodeDesignerData_134",
                "bos-nocode-core");
            entityMetadata.addError(getErrorInfo(field.getId(), "Scale", errorMsg));
        }

        Field<?> oldField = oldEntityMetadata.getFieldByKey(field.getKey());
        if (!(oldField instanceof DecimalField)) {
            return;
        }

        int oldScale = oldField instanceof AmountField ? ((AmountField)oldField).getScaleByPrecisionType()
            : ((DecimalField)oldField).getScale();
        int newScale = field instanceof AmountField ? ((AmountField)field).getScaleByPrecisionType() : field.getScale();
    }

    /**
     * Returns when the field is new. A field that is neither text nor combo counts as length 0.
     */
    private void checkFieldLenthChange(Field field, EntityMetadata entityMetadata, EntityMetadata oldEntityMetadata) {
        Field oldField = oldEntityMetadata.getFieldByKey(field.getKey());
        if (oldField == null) {
            return;
        }
        int oldLenth = 0;
        int newLenth = 0;
        if (field instanceof TextField) {
            newLenth = ((TextField)field).getMaxLength();
        } else if (field instanceof ComboField) {
            newLenth = ((ComboField)field).getMaxLength();
        }

        if (oldField instanceof TextField) {
            oldLenth = ((TextField)oldField).getMaxLength();
        } else if (oldField instanceof ComboField) {
            oldLenth = ((ComboField)oldField).getMaxLength();
        }
    }
}
