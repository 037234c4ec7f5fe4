package kd.bos.nocode.design;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.cache.NoCodeCacheHelper;
import kd.bos.nocode.cache.NoCodeCacheService;
import kd.bos.nocode.ext.metadata.entity.NoCodeBillEntity;
import kd.bos.nocode.ext.metadata.entity.NoCodeRefBillTable;
import kd.bos.nocode.ext.metadata.entity.field.IFieldTypeChangeSupport;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeAttachmentUploadField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeBillNoField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeImageUploadField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeMulRefBillField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeSelectItemField;
import kd.bos.nocode.ext.metadata.form.NoCodeBillFormAp;
import kd.bos.nocode.ext.metadata.form.container.NoCodeGroupContainerAp;
import kd.bos.nocode.ext.metadata.form.control.NoCodeBizButtonAp;
import kd.bos.nocode.ext.metadata.form.control.NoCodeGraphicDisplayFieldAp;
import kd.bos.nocode.ext.metadata.form.control.NoCodeRichTextFieldAp;
import kd.bos.nocode.metadata.INoCodeRefBillField;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class NoCodeDesignerData {

    /**
     * One handler is shared by all instances and is used to find the bill number field.
     */
    private static final SysFieldHandler SYS_FIELD_HANDLER;

    static {
        SYS_FIELD_HANDLER = SysFieldHandler.create();
    }

    private void clearListItemConfig(AbstractMetadata metadata) {
        String id = metadata.getId();
        // The key is "nocode:listItemConfig:" followed by the metadata id, e.g.
        // "nocode:listItemConfig:abc".
        String cacheKey = String.format("nocode:listItemConfig:%s", id);
        NoCodeCacheService.getInstance().remove(cacheKey);
    }

    private void clearListSchemaConfigCache(AbstractMetadata formMeta) {
        String id = formMeta.getId();
        // The key comes from NoCodeCacheHelper under "list/schema" for this form id, so it must
        // match the key used when the schema is cached.
        String listSchemaKey = NoCodeCacheHelper.getCacheKey("list/schema", id);
        NoCodeCacheService.getInstance().remove(listSchemaKey);
    }

    private void fixupPermItems(Map<String, Object> content) {
        Map<String, Object> em = (Map<String, Object>) content.get("entitymeta");
        List<Map<String, Object>> entityItems = (List<Map<String, Object>>) em.get("Items");
        // Only the first entity item is filled in, and the Items list must not be empty. An
        // existing PermissionItems entry is kept as it is, even if it is empty.
        Map<String, Object> item = entityItems.get(0);
        if (!item.containsKey("PermissionItems")) {
            // Thirteen fixed entries, with Index stored as the strings "0" to "12" in list order.
            ArrayList<Map<String, Object>> permissions = new ArrayList<>();
            Map<String, Object> map1 = new HashMap<>();
            map1.put("ItemId", "1JBQ8FS1/MM1");
            map1.put("Index", "0");
            map1.put("_Type_", "PermissionItem");
            permissions.add(map1);
            Map<String, Object> map2 = new HashMap<>();
            map2.put("ItemId", "1G2FW/G3YIL8");
            map2.put("Index", "1");
            map2.put("_Type_", "PermissionItem");
            permissions.add(map2);
            Map<String, Object> map3 = new HashMap<>();
            map3.put("ItemId", "4730fc9e000000ac");
            map3.put("Index", "2");
            map3.put("_Type_", "PermissionItem");
            permissions.add(map3);
            Map<String, Object> map4 = new HashMap<>();
            map4.put("ItemId", "12MM+OWI/D0Y");
            map4.put("Index", "3");
            map4.put("_Type_", "PermissionItem");
            permissions.add(map4);
            Map<String, Object> map5 = new HashMap<>();
            map5.put("ItemId", "1G25ZATTQPQ=");
            map5.put("Index", "4");
            map5.put("_Type_", "PermissionItem");
            permissions.add(map5);
            Map<String, Object> map6 = new HashMap<>();
            map6.put("ItemId", "0AQ3YJ2LET+U");
            map6.put("Index", "5");
            map6.put("_Type_", "PermissionItem");
            permissions.add(map6);
            Map<String, Object> map7 = new HashMap<>();
            map7.put("ItemId", "4715e1f1000000ac");
            map7.put("Index", "6");
            map7.put("_Type_", "PermissionItem");
            permissions.add(map7);
            Map<String, Object> map8 = new HashMap<>();
            map8.put("ItemId", "34INQBN6=C66");
            map8.put("Index", "7");
            map8.put("_Type_", "PermissionItem");
            permissions.add(map8);
            Map<String, Object> map9 = new HashMap<>();
            map9.put("ItemId", "34INREXU/KK9");
            map9.put("Index", "8");
            map9.put("_Type_", "PermissionItem");
            permissions.add(map9);
            Map<String, Object> map10 = new HashMap<>();
            map10.put("ItemId", "34INT71K2CEW");
            map10.put("Index", "9");
            map10.put("_Type_", "PermissionItem");
            permissions.add(map10);
            Map<String, Object> map11 = new HashMap<>();
            map11.put("ItemId", "34INU=A+O6A=");
            map11.put("Index", "10");
            map11.put("_Type_", "PermissionItem");
            permissions.add(map11);
            Map<String, Object> map12 = new HashMap<>();
            map12.put("ItemId", "34IO+CERTMX+");
            map12.put("Index", "11");
            map12.put("_Type_", "PermissionItem");
            permissions.add(map12);
            Map<String, Object> map13 = new HashMap<>();
            map13.put("ItemId", "34IO/M+ROL2N");
            map13.put("Index", "12");
            map13.put("_Type_", "PermissionItem");
            permissions.add(map13);
            item.put("PermissionItems", permissions);
        }
    }

    /**
     * 主要用于判断数据库字段类型、精度、是否非空等变更
     *
     * @param entityMetadata    新的实体元数据
     * @param oldentityMetadata 旧的实体元数据
     */
    private void setFieldTypeFlag(EntityMetadata entityMetadata, EntityMetadata oldentityMetadata) {
        List<EntityItem<?>> entityItems = entityMetadata.getItems().stream().filter(Field.class::isInstance).
                collect(Collectors.toList());

        for (EntityItem<?> entityItem : entityItems) {
            Field<?> field = (Field<?>) entityItem;

            String id = entityItem.getId();
            Field<?> oldField = (Field<?>) oldentityMetadata.getItemById(id);
            if (Objects.isNull(oldField)) {
                continue;
            }

            String typeFlag = "0"; //数据类型
            String precisionFlag = "0";//精度
            String isNullFlag = "0";//是否非空
            String defaultFlag = "0";

            if (field instanceof IFieldTypeChangeSupport) {

                boolean isChanged = false;

                if (field.getFieldDBType() != oldField.getFieldDBType()) {
                    typeFlag = "1";
                    isChanged = true;
                }

                // Only a longer field length counts here; a shorter one leaves the precision flag
                // at "0".
                if (field.getFieldLen() > oldField.getFieldLen() || isDecimalFieldChanged(field, oldField)) {
                    precisionFlag = "1";
                    isChanged = true;
                }

                if (field.isEnableNull() != oldField.isEnableNull()) {
                    isNullFlag = "1";
                    isChanged = true;
                }
                if (field.getDBDefValue() != oldField.getDBDefValue()) {
                    defaultFlag = "1";
                    isChanged = true;
                }

                ((IFieldTypeChangeSupport) field).setFieldTypeChanged(isChanged);
                ((IFieldTypeChangeSupport) field).setModifyFlag(typeFlag + precisionFlag + isNullFlag + defaultFlag);
            }
        }
    }

    private boolean isDecimalFieldChanged(Field<?> field, Field<?> oldField) {
        // Precision and scale are compared only when both versions are DecimalField; a field that
        // changed to or from a decimal type reports false here.
        if ((field instanceof DecimalField) && (oldField instanceof DecimalField)) {
            DecimalField decimalField = (DecimalField) field;
            DecimalField oldDecimalField = (DecimalField) oldField;
            return decimalField.getPrecision() != oldDecimalField.getPrecision() ||
                    decimalField.getScale() != oldDecimalField.getScale();
        }
        return false;
    }

    /**
     * 为上传文件字段设置附件表名，已有表名时沿用旧的配置
     *
     * @param content 表单元数据
     * @param old     旧的表单元数据
     */
    private void setUpAttachmentTableName(Map<String, Object> content, Map<String, Object> old) {
        Map<String, Object> em = (Map<String, Object>) content.get("entitymeta");
        List<Map<String, Object>> entityItems = (List<Map<String, Object>>) em.get("Items");
        for (Map<String, Object> entityItem : entityItems) {
            if (entityItem.containsKey("_Type_") && entityItem.get("_Type_").equals("NoCodeAttachmentUploadField")) {
                // The attachment names are synced before the table name is resolved, and on every
                // save of each upload field.
                updateFieldName(entityItem);
                // The labelled block lets the first old item with the same Id and a TableName end
                // the search. The old item's Id must not be null, because equals is called on it.
                lookupOld:
                if (old != null && !entityItem.containsKey("TableName")) {
                    //如已有配置，沿用已有的配置
                    Map<String, Object> oem = (Map<String, Object>) old.get("entitymeta");
                    List<Map<String, Object>> items = (List<Map<String, Object>>) oem.get("Items");
                    for (Map<String, Object> item : items) {
                        if (item.get("Id").equals(entityItem.get("Id"))) {
                            if (item.containsKey("TableName")) {
                                entityItem.put("TableName", item.get("TableName"));
                                break lookupOld;
                            }
                        }
                    }
                }
                // Reached when there is no old metadata or no matching old name. The new name is
                // "t_up_" followed by a generated id, so an existing field keeps its table across
                // saves.
                if (!entityItem.containsKey("TableName")) {
                    String id = FormMetaUtil.genIdUrlFriendly();
                    entityItem.put("TableName", String.format("%s%s", "t_up_", id));
                }
            }
        }
    }

    /**
     * 更新文件名
     *
     * @param entityItem 字段
     */
    private static void updateFieldName(Map<String, Object> entityItem) {
        // requiresNew runs the rename in its own transaction, so it commits or rolls back apart
        // from the caller's transaction. Any Throwable marks it for rollback and is rethrown.
        try (TXHandle txHandle = TX.requiresNew("setUpAttachmentTableName_updateFileName")) {
            try {
                // 1. 获取json
                // 2. 用uid解析成UID2Name
                // 3. 取出对应bd_attachment并修改name
                String uploadDefValue = (String) entityItem.get("UploadDefValue");
                if (StringUtils.isNotBlank(uploadDefValue)) {
                    List<Map<String, Object>> attachments = SerializationUtils.fromJsonStringToList(uploadDefValue, Map.class);
                    // Collectors.toMap throws IllegalStateException when two attachments share a
                    // uid, and NullPointerException when a name is null.
                    Map<String, String> uid2Name = attachments.stream()
                            .collect(Collectors.toMap(a -> (String) a.get("uid"), a -> (String) a.get("name")));
                    QFilter filter = new QFilter("uid", "in", uid2Name.keySet());
                    String selects = String.join(",", "id", "uid", "name");
                    // Uids with no bd_attachment row are skipped. Every loaded row is saved,
                    // including those whose name already matches.
                    DynamicObject[] dys = BusinessDataServiceHelper.load("bd_attachment", selects, filter.toArray());
                    Arrays.stream(dys).forEach(dyn -> {
                        String uid = dyn.getString("uid");
                        String name = dyn.getString("name");
                        if (!Objects.equals(name, uid2Name.get(uid))) {
                            dyn.set("name", uid2Name.get(uid));
                        }
                    });
                    SaveServiceHelper.save(dys);
                }
            } catch (Throwable e) {
                txHandle.markRollback();
                throw e;
            }
        }
    }

    /**
     * 更新单据编码配置到单据编码字段
     *
     * @param entityMetadata 实体元数据
     */
    private void updateBillNoFieldSetting(EntityMetadata entityMetadata, FormAp rootAp) {
        // Only bill forms with a non-empty bill number setting and an existing bill number field
        // are updated; otherwise the field is left unchanged.
        if (!(rootAp instanceof NoCodeBillFormAp)) {
            return;
        }
        String billNoSetting = ((NoCodeBillFormAp) rootAp).getBillNoSetting();
        if (StringUtils.isEmpty(billNoSetting)) {
            return;
        }

        // A missing or null billNoRandomNum makes the Integer unboxing throw NullPointerException.
        // The other keys are passed on as read.
        Map<String, Object> billNoSettingMap = SerializationUtils.fromJsonString(billNoSetting, Map.class);
        List<EntityItem<?>> entityItems = entityMetadata.getItems();
        NoCodeBillNoField billNoField = SYS_FIELD_HANDLER.getBillNoField(entityItems);
        if(Objects.isNull(billNoField)){
            return;
        }
        billNoField.setBillNoPreview((String) (billNoSettingMap.get("billNoPreview")));
        String billNoPrefix = (String) billNoSettingMap.get("billNoPrefix");

        int billNoRandomNum = (Integer) billNoSettingMap.get("billNoRandomNum");

        billNoField.setBillNoPrefix(billNoPrefix);
        billNoField.setBillNoYMD((Boolean) billNoSettingMap.get("billNoYMD"));
        billNoField.setBillNoHMS((Boolean) billNoSettingMap.get("billNoHMS"));

        billNoField.setBillNoRandomNum(billNoRandomNum);
    }


    /**
     * 校验实体和表单元数据中必填属性
     *
     * @param entityMetadata 实体元数据
     * @param metadata       表单的元数据
     * @param isDraft        是否草稿
     * @param content        原始校验数据
     */
    private void checkRequiredProperty(EntityMetadata entityMetadata,
                                       AbstractMetadata metadata,
                                       boolean isDraft,
                                       Map<String, Object> content,
                                       boolean onlyFixupContent) {
        for (EntityItem<?> item : entityMetadata.getItems()) {

            // Bill entities are skipped entirely, including the name check.
            if (item instanceof NoCodeBillEntity) {
                continue;
            }
            // The name check runs for drafts too. When the name object is missing, the key is used
            // in the message.
            if (Objects.isNull(item.getName()) || StringUtils.isEmpty(item.getName().getLocaleValue())) {
                String name = item.getName() == null ? item.getKey() : item.getName().getLocaleValue();
                String errMsg = ResManager.loadKDString("名称不能为空。","NoCodeDesignerData_15",
                        "bos-nocode-core",
                        name);
                metadata.addError(getErrorInfo(item.getId(), "Name", errMsg));
            }
            // 保存为草稿时，不进行以下校验
            if (!isDraft) {
                if (item instanceof INoCodeRefBillField) {
                    INoCodeRefBillField refBillField = (INoCodeRefBillField) item;
                    checkRequiredProperty_RefBillField(metadata, refBillField, onlyFixupContent);
                }
                if (item instanceof NoCodeRefBillTable) {
                    NoCodeRefBillTable table = (NoCodeRefBillTable) item;
                    checkRequiredProperty_RefTable(metadata, table, onlyFixupContent);
                }
                //上传文件必填
                if (item instanceof NoCodeAttachmentUploadField) {
                    NoCodeAttachmentUploadField uploadField = (NoCodeAttachmentUploadField) item;
                    String type = uploadField.getAttachmentFileType();
                    if (StringUtils.isEmpty(type)) {
                        String errMsg = ResManager.loadKDString("上传文件类型不能为空。","NoCodeDesignerData_16", "bos-nocode-core");
                        metadata.addError(getErrorInfo(item.getId(), "AttachmentFileType", errMsg));
                    }
                }
                // 上传图片必填
                if (item instanceof NoCodeImageUploadField) {
                    NoCodeImageUploadField uploadField = (NoCodeImageUploadField) item;
                    String type = uploadField.getImageFileType();
                    if (StringUtils.isEmpty(type)) {
                        String errMsg = ResManager.loadKDString("上传图片类型不能为空。","NoCodeDesignerData_17", "bos-nocode-core");
                        metadata.addError(getErrorInfo(item.getId(), "ImageFileType", errMsg));
                    }
                }
                // 选择字段
                if (item instanceof NoCodeSelectItemField) {
                    NoCodeSelectItemField selectItemField = (NoCodeSelectItemField) item;
                    checkRequiredProperty_SelectedItemField(metadata, selectItemField);
                }
            }
        }
        // metadata must be a FormMetadata, or the cast throws ClassCastException. Control checks
        // run whether or not this is a draft.
        FormMetadata formMetadata = (FormMetadata) metadata;
        formMetadata.getItems().stream()
                .filter(this::isControl)
                .forEach(e -> checkControlRequiredProperty(metadata, e, content));
    }

    private void checkRequiredProperty_RefBillField_DefaultValue(AbstractMetadata metadata,
                                                                 INoCodeRefBillField refBillField) {
        String fieldId = refBillField.getId();
        // Only multi-select reference fields with multi set to a nonzero value and a non-blank
        // default are checked.
        if(!(refBillField instanceof NoCodeMulRefBillField)){
            return;
        }

        NoCodeMulRefBillField noCodeMulRefBillField = (NoCodeMulRefBillField) refBillField;
        String noCodeDefValue = noCodeMulRefBillField.getNoCodeDefValue();
        int multi = noCodeMulRefBillField.getMulti();
        if(StringUtils.isBlank(noCodeDefValue) || multi == 0){
            return;
        }
        Map<String, Object> valueMap = SerializationUtils.fromJsonString(noCodeDefValue, Map.class);
        Integer valueType = (Integer) valueMap.get("valueType");
        // valueType 为 0 时才检测数量大小
        if(Objects.isNull(valueType) || valueType != 0){
            return;
        }
        String value = (String) valueMap.get("value");
        if (StringUtils.isBlank(value)) {
            return;
        }
        // Min and max must be numeric strings, or parseInt throws NumberFormatException.
        int minCount = Integer.parseInt(noCodeMulRefBillField.getDataRange().getMin());
        int maxCount = Integer.parseInt(noCodeMulRefBillField.getDataRange().getMax());
        // The count is the number of comma-separated ids, e.g. "a,b,c" gives 3. split drops
        // trailing empty parts, so "a,b," gives 2.
        int count = value.split(",").length;
        // Both bounds are inclusive: with min 1 and max 3, a count of 3 passes and 4 fails.
        if (count < minCount || count > maxCount) {
            // With show type "2" the error is attached to the reference table id rather than the
            // field id.
            if ("2".equals(noCodeMulRefBillField.getShowType())) {
                fieldId = noCodeMulRefBillField.getRefTableId();
            }
            String errorMsg = ResManager.loadKDString("选择数量不能小于%1$s，不能大于%2$s。",
                    "NoCodeDesignerData_18", "bos-nocode-core",
                    minCount, maxCount);
            metadata.addError(getErrorInfo(fieldId, "NoCodeDefValue", errorMsg));
        }
    }

    private void checkRequiredProperty_RefBillField_PropDisplay(AbstractMetadata metadata,
                                                                INoCodeRefBillField refBillField) {
        String fieldId = refBillField.getId();
        if (refBillField instanceof NoCodeMulRefBillField) {
            NoCodeMulRefBillField mulRefBillField = (NoCodeMulRefBillField) refBillField;
            // Show type "2" fields need no display content and are never checked here.
            if ("2".equals(mulRefBillField.getShowType())) {
                return;
            }
        }
        String name = refBillField.getName() == null ? "" : refBillField.getName().getLocaleValue();
        String propsDisplay = refBillField.getPropsDisplay();
        if (StringUtils.isBlank(propsDisplay)) {
            String errorMsg = ResManager.loadKDString("请选择显示内容。","NoCodeDesignerData_19", "bos-nocode-core", name);
            metadata.addError(getErrorInfo(fieldId, "PropsDisplay", errorMsg));
        }
    }

    /**
     * Only these four control types go through checkControlRequiredProperty.
     */
    private boolean isControl(ControlAp<?> controlAp) {
        return controlAp instanceof NoCodeGroupContainerAp ||
                controlAp instanceof NoCodeRichTextFieldAp ||
                controlAp instanceof NoCodeGraphicDisplayFieldAp ||
                controlAp instanceof NoCodeBizButtonAp;
    }

}
