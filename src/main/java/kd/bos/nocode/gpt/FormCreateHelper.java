/*
 * Builds a no-code form's designer model from a parameter map and a list of field maps, saves it,
 * and then registers the saved form with its app. createForm first gets a blank model, then writes
 * the form id and table name into it. The first formmeta item is treated as the root layout and
 * gets its style here. After that, each field adds a layout item and an entity item; a table field
 * also adds a linked multi-reference field. Formula rules are saved next, then the model. Linking
 * the form to the app's unit and adding its menu entry happen only when the model save reports
 * success.
 */
package kd.bos.nocode.gpt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.nocode.design.NoCodeDesignerData;
import kd.bos.nocode.util.MenuMetaUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FormCreateHelper {

    /**
     * Lower-case keys are read from the caller's parameter and field maps. The capitalised keys
     * further down are written into the designer model's item maps.
     */
    private static final String BIZ_APPID = "bizappid"; // 应用id
    private static final String ID = "id"; // 单据id
    private static final String KEY = "key"; // 字段key
    private static final String NAME = "name"; // name

    private static final String PARENT_ID = "parentId"; // 父id
    private static final String TYPE = "type"; // 字段类型

    private static final String ENTITY_ID = "EntityId";
    private static final String ITEMS = "Items";
    private static final String FORM_META = "formmeta";
    private static final String ENTITY_META = "entitymeta";
    private static final String TABLE_NAME = "TableName";
    private static final String ITEM_PARENT_ID = "ParentId";
    private static final String ITEM_ID = "Id";
    private static final String ITEM_NAME = "Name";
    private static final String ITEM_CLASS_TYPE = "_Type_";
    private static final String ITEM_FIELD_ID = "FieldId";
    private static final String ITEM_FIELD_TYPE = "FieldType";
    private static final String ITEM_KEY = "Key";
    private static final String ITEM_DEF_VALUE = "NoCodeDefValue";

    private static final String BIZAPP = "bizapp";
    private static final String BIZUNIT = "bizunit";
    private static final String FORM= "form";

    /**
     * parameters must hold String values under id, name and bizappid, or the casts fail. Each
     * field map supplies id, key, name and type, and may also supply parentId and PropsDisplay.
     */
    public void createForm(Map<String, Object> parameters, List<Map<String, String>> fields) {

        String id = (String)parameters.get(ID);
        String formCaption = (String)parameters.get(NAME);
        String bizAppId = (String)parameters.get(BIZ_APPID);

        // 1. 获取设计器Data服务
        NoCodeDesignerData designerData = getDesignerData();

        // 2. 创建空白模型
        Map<String, Object> content = designerData.createBlankModel(parameters);

        // 3. 构造id
        fixupId2Content(content, id);

        // 4. 构造TableName
        fixupTableName2Content(content, id);

        // 5. 构造Items
        for (Map<String, String> field : fields) {
            // Fields are added in list order. A field with a non-blank parentId is nested under
            // that id instead of under the form.
            fixupItem2Content(formCaption, content, id, field);
        }

        // 8. 公式
        fixupFormulaRule(id, fields, formCaption);

        // 9. 保存单据
        designerData.setSaveTableMetas(true);
        designerData.setSyncTableMetas(false);
        Map<String, Object> result = designerData.save(content, false, false);
        // If "success" is missing or false, the form stays saved but gets no unit link and no menu
        // entry.
        if (result.containsKey("success") && (Boolean) result.get("success")) {
            // 10. 关联部署
            saveUnitRefForm(bizAppId, id);

            // 11. 创建菜单
            saveMenuInfo(bizAppId, id, (String)parameters.get(NAME));
        }
    }

    /**
     * Overridable so a subclass can supply its own designer data instance; createForm uses only
     * what this method returns.
     */
    protected NoCodeDesignerData getDesignerData() {
        return new NoCodeDesignerData();
    }

    /**
     * Uses the app's first function packet as the business unit. The app needs at least one
     * packet, or get(0) throws.
     */
    private static void saveUnitRefForm(String bizAppId, String formId) {
        AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(bizAppId, false);
        AppFunctionPacketElement appFunctionPacketElement = appMetadata
                .getAppFunctionPackets().get(0);
        String bizUnitId = appFunctionPacketElement.getId();

        DynamicObject dObject = BusinessDataServiceHelper.newDynamicObject("bos_devportal_unitrelform");
        dObject.set(BIZAPP, bizAppId);
        dObject.set(BIZUNIT, bizUnitId);
        dObject.set(FORM, formId);
        SaveServiceHelper.save(new DynamicObject[] {dObject});
    }

    /**
     * The menu entry is added at top level, because parentId is empty. It uses a fixed icon, and
     * its caption is the form name.
     */
    private static void saveMenuInfo(String bizAppId, String formId, String name) {
        AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(bizAppId, false);
        Map<String, Object> menuInfo = new HashMap<>();
        menuInfo.put("image", "nocode/v2/nocode_sys/common/svgs/create_svg_line?color=%233987ED&svg=svg64");
        menuInfo.put("parentId", "");
        MenuMetaUtils.saveMenuInfo(name, formId, appMetadata, menuInfo);
    }

    /**
     * A null or empty rule list means nothing is saved.
     */
    private static void fixupFormulaRule(String formId, List<Map<String, String>> fields, String formCaption) {

        FormFormulaFactory factory = new FormFormulaFactory();
        List<DynamicObject> rules = factory.genFormulaRule(formCaption, fields, formId);

        if (rules == null || rules.isEmpty()) {
            return;
        }
        SaveServiceHelper.save(rules.toArray(new DynamicObject[0]));
    }

    /**
     * The same id goes into the content, the formmeta Id, the formmeta EntityId and the entitymeta
     * Id. The blank model must already hold at least one formmeta item; that first item is the
     * root layout and spans 4 columns.
     */
    private static void fixupId2Content(Map<String, Object> content, String id) {
        content.put(ID, id);
        // formMeta
        Map<String, Object> formMeta =
            (Map<String, Object>)content.get(FORM_META);
        List<Map<String, Object>> formItems = (List<Map<String, Object>>) formMeta.get(ITEMS);
        formItems.get(0).put("ColumnSpan", "4");
        formMeta.put(ITEM_ID, id);
        formMeta.put(ENTITY_ID, id);

        // entityMeta
        Map<String, Object> entityMeta =
            (Map<String, Object>)content.get(ENTITY_META);
        entityMeta.put(ITEM_ID, id);
    }

    private static void fixupTableName2Content(Map<String, Object> content, String id) {
        // entityMeta
        Map<String, Object> entityMeta =
            (Map<String, Object>)content.get(ENTITY_META);
        List<Map<String, Object>> entityItems = (List<Map<String, Object>>) entityMeta.get(ITEMS);
        Map<String, Object> noCodeBillEntity = entityItems.get(0);

        // 生成表名
        if (id.indexOf("ocr_") != -1) {
            id = id.replace("ocr_", "");
        }
        noCodeBillEntity.put(TABLE_NAME, String.format("%s%s", "t_nc_", id));

        Map<String, Object> formMeta =
            (Map<String, Object>)content.get(FORM_META);
        List<Map<String, Object>> formItems = (List<Map<String, Object>>) formMeta.get(ITEMS);
        // Styles the root layout item with a background image and colour, and turns on custom
        // style so they are used.
        formItems.get(0).put("BackImage", "/ncp/images/background_2.png");
        formItems.get(0).put("BackColor", "#F9F2FF");
        formItems.get(0).put("CustomStyle", true);
    }

    /**
     * The layout item and the entity item share the field's id and key. refItemId and refItemKey
     * are generated on every call but used only for table fields; the key has the form "nc_" plus
     * a lower-case short uuid.
     */
    private static void fixupItem2Content(String formCaption,
                                          Map<String, Object> content, String id, Map<String, String> field) {
        Map<String, Object> formMeta =
            (Map<String, Object>)content.get(FORM_META);
        List<Map<String, Object>> formItems = (List<Map<String, Object>>) formMeta.get(ITEMS);
        String refItemId = Uuid10.generateShortUuid();
        String refItemKey = "nc_" + Uuid10.generateShortUuid().toLowerCase();
        // formMeta
        Map<String,Object> formItem = new HashMap<>(16);
        formItem.put(ITEM_PARENT_ID, id);
        if (StringUtils.isNotBlank(field.get(PARENT_ID))) {
            formItem.put(ITEM_PARENT_ID, field.get(PARENT_ID));
        }
        formItem.put(ITEM_ID, field.get(ID));

        // A table is placed as an entry: it is bound through EntryId instead of FieldId, and its
        // title area is hidden.
        if ("table".equals(field.get(TYPE))) {
            formItem.put("EntryId", field.get(ID));
            formItem.put("TitleArea", "hide");
        } else {
            formItem.put(ITEM_FIELD_ID, field.get(ID));
        }

        if ("TextAreaEdit".equals(field.get(TYPE))) {
            formItem.put("ColumnSpan", "4");
        }

        // These labels span 2 columns, which overrides the text-area span of 4. 报销部门 and 总计 also
        // require the expense-claim caption, because the travel claim uses the same texts; in the
        // travel claim those two fields keep the default span.
        if (FormCNLabelConstants.CLBXD_CCTS.equals(field.get(NAME))
            || FormCNLabelConstants.CLBXD_CCQZRQ.equals(field.get(NAME))
            || (FormCNLabelConstants.FYBXD_BXBM.equals(field.get(NAME)) && FormCNLabelConstants.FYBXD.equals(formCaption))
            || FormCNLabelConstants.FYBXD_TXRQ.equals(field.get(NAME))
            || FormCNLabelConstants.FYBXD_YJK.equals(field.get(NAME))
            || (FormCNLabelConstants.FYBXD_ZJ.equals(field.get(NAME)) && FormCNLabelConstants.FYBXD.equals(formCaption))) {
            formItem.put("ColumnSpan", "2");
        }

        formItem.put(ITEM_NAME, new LocaleString(field.get(NAME)));
        formItem.put(ITEM_CLASS_TYPE, getType(field));
        formItem.put(ITEM_FIELD_TYPE, getFieldType(field));
        formItem.put(ITEM_KEY, field.get(KEY));

        formItems.add(formItem);

        // entityMeta
        Map<String, Object> entityMeta =
            (Map<String, Object>)content.get(ENTITY_META);
        List<Map<String, Object>> entityItems = (List<Map<String, Object>>) entityMeta.get(ITEMS);

        Map<String,Object> entityItem = new HashMap<>(16);
        entityItem.put(ITEM_PARENT_ID, id);
        if (StringUtils.isNotBlank(field.get(PARENT_ID))) {
            entityItem.put(ITEM_PARENT_ID, field.get(PARENT_ID));
        }
        entityItem.put(ITEM_NAME, new LocaleString(field.get(NAME)));
        // Here the entity item's class type is the field type, while the layout item above uses
        // the layout type from getType.
        entityItem.put(ITEM_CLASS_TYPE, getFieldType(field));
        entityItem.put(ITEM_KEY, field.get(KEY));
        entityItem.put(ITEM_ID, field.get(ID));

        // A table points RefBillId at the generated reference field and allows 0 to 100 rows. A
        // field named 日期范围 or 出差起止时间 gets fixed start and end defaults, whatever its type. Any
        // other field gets the factory default, if there is one.
        if ("table".equals(field.get(TYPE))) {
            entityItem.put("SourceForm", "1");
            entityItem.put("ShowType", "2");
            entityItem.put("Multi", "1");
            Map<String, String> map = new HashMap<>(2);
            map.put("min", "0");
            map.put("max", "100");
            entityItem.put("DataRange", map);
            entityItem.put("RefBillId", refItemId);
            entityItem.put("PropsDisplay", field.get("PropsDisplay"));
        } else if (!FormCNLabelConstants.CLBXD_RQFW.equals(field.get(NAME)) && !FormCNLabelConstants.CLBXD_CCQZRQ.equals(field.get(NAME))) {
            String defVal = getFieldDefValue(formCaption, field);
            if (null != defVal) {
                entityItem.put(ITEM_DEF_VALUE, defVal);
            }
        } else {
            // 日期范围字段的默认起止值
            Map<String, Object> startMap = new HashMap<>(16);
            startMap.put("valueType", 0);
            startMap.put("value", "2024-10-01");

            Map<String, Object> endMap = new HashMap<>(16);
            endMap.put("valueType", 0);
            endMap.put("value", "2024-10-05");

            Map<String, Object> valueMap = new HashMap<>(16);
            // Start and end are each serialised to a separate JSON string, and both are stored in
            // one plain map.
            valueMap.put("start", SerializationUtils.toJsonString(startMap));
            valueMap.put("end", SerializationUtils.toJsonString(endMap));

            entityItem.put("DateRangeDefValue", valueMap);
        }

        // The tax-rate field is matched by name and limited to 0..1. A table with this name would
        // have its 0..100 row range replaced.
        if ("税率".equals(field.get(NAME))) {
            Map<String, String> map = new HashMap<>(2);
            map.put("min", "0");
            map.put("max", "1");
            entityItem.put("DataRange", map);
        }

        entityItems.add(entityItem);

        // 如果是表格，则需要补充数据项
        if ("table".equals(field.get(TYPE))) {
            Map<String,Object> refFormItem = new HashMap<>(16);
            refFormItem.put(ITEM_PARENT_ID, id);
            refFormItem.put(ITEM_ID, refItemId);
            refFormItem.put(ITEM_NAME, new LocaleString(field.get(NAME)));
            refFormItem.put(ITEM_CLASS_TYPE, "NoCodeFieldAp");
            refFormItem.put(ITEM_FIELD_ID, refItemId);
            refFormItem.put(ITEM_FIELD_TYPE, "NoCodeMulRefBillField");
            refFormItem.put(ITEM_KEY, refItemKey);
            refFormItem.put("SourceForm", "1");
            formItems.add(refFormItem);

            // entityMeta
            Map<String,Object> refEntityItem = new HashMap<>(16);
            refEntityItem.put(ITEM_PARENT_ID, id);
            refEntityItem.put(ITEM_ID, refItemId);
            refEntityItem.put(ITEM_NAME, new LocaleString(field.get(NAME)));
            refEntityItem.put(ITEM_CLASS_TYPE, "NoCodeMulRefBillField");
            refEntityItem.put(ITEM_KEY, refItemKey);
            refEntityItem.put("ShowType", "2");
            refEntityItem.put("Multi", "1");
            Map<String, String> map = new HashMap<>(2);
            map.put("min", "0");
            map.put("max", "100");
            refEntityItem.put("DataRange", map);
            refEntityItem.put("RefTableId", field.get(ID));
            refEntityItem.put("PropsDisplay", field.get("PropsDisplay"));

            entityItems.add(refEntityItem);
        }
    }

    /**
     * Maps the input type to a layout class, and unknown types fall back to a text field. A
     * missing type throws NullPointerException, because switch on a null String does. This mapping
     * must stay in step with getFieldType.
     */
    private static String getType(Map<String, String> field) {
        switch (field.get(TYPE)) {
            case "DecimalEdit":
                return "NoCodeFieldAp";
            case "DateEdit":
                return "NoCodeDateFieldAp";
            case "TextAreaEdit":
                return "NoCodeTextAreaAp";
            case "DateRangeEdit":
                return "NoCodeDateRangeFieldAp";
            case "table":
                return "NoCodeEntryAp";
            default:
                return "NoCodeTextFieldAp";
        }
    }

    /**
     * Maps the same input types to entity field classes. For example, DecimalEdit gives
     * NoCodeFieldAp as layout and NoCodeDecimalField as entity.
     */
    private static String getFieldType(Map<String, String> field) {
        switch (field.get(TYPE)) {
            case "DecimalEdit":
                return "NoCodeDecimalField";
            case "DateEdit":
                return "NoCodeDateField";
            case "TextAreaEdit":
                return "NoCodeTextAreaField";
            case "DateRangeEdit":
                return "NoCodeDateRangeField";
            case "table":
                return "NoCodeRefBillTable";
            default:
                return "NoCodeTextField";
        }
    }

    /**
     * Returns null when the factory has no non-blank default for this caption and name, so no
     * default is written. Otherwise it wraps the value as JSON with valueType 0; for example, a
     * default of 100 is stored with value "100".
     */
    private static String getFieldDefValue(String formCaption, Map<String, String> field) {
        FormDefaultValueFactory factory = new FormDefaultValueFactory();
        String value = factory.getFieldDefVal(formCaption, field.get(NAME));
        if (StringUtils.isBlank(value)) {
            return null;
        }

        Map<String, Object> valueMap = new HashMap<>(16);
        valueMap.put("valueType", 0);
        valueMap.put("value", value);
        return SerializationUtils.toJsonString(valueMap);
    }
}
