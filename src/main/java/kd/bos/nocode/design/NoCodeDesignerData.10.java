package kd.bos.nocode.design;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.nocode.ext.metadata.entity.NoCodeBillEntity;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeCreateDateField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeCreatorField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDateRangeField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeModifierField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeModifyDateField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeMulRefBillField;
import kd.bos.nocode.ext.metadata.form.control.NoCodeFieldAp;
import kd.bos.nocode.internalapi.AppMenuService;
import kd.bos.nocode.utils.FormMetaUtil;

/**
 * Rewrites the main entity fields of a no-code form in its designer metadata and saves the result.
 * Each public method returns null on success, or the joined save error messages.
 */
public class NoCodeDesignerData {
    private static final Log log = LogFactory.getLog(NoCodeDesignerData.class);
    /**
     * 调整主行实体字段，添加本次设置的字段
     */
    public String deleteAndAddFields2Root(String formId,Map<Field<?>, FieldAp> fields) {
        String modelType = "NoCodeModel";
        String localeId = RequestContext.get().getLang().toString();
        Map<String, Object> designerMetadata = MetadataDao.loadDesignerMetadata(formId, localeId);
        FormMetadata formMeta = (FormMetadata)this.convertTo(designerMetadata, modelType);
        EntityMetadata entityMetadata = formMeta.getEntityMetadata();
        List<EntityItem<?>> items = entityMetadata.getItems();
        // These key maps are snapshots taken before any edit, so lookups below still find items
        // after they leave the lists. A duplicate key makes Collectors.toMap throw
        // IllegalStateException.
        Map<String, EntityItem<?>> key2Item = items.stream()
                .collect(Collectors.toMap(AbstractElement::getKey, Function.identity()));
        List<ControlAp<?>> controlAps = formMeta.getItems();
        Map<String, ControlAp<?>> key2Ap = controlAps.stream()
                .collect(Collectors.toMap(AbstractElement::getKey, Function.identity()));
        String rootId = entityMetadata.getRootEntity().getId();
        // 先删除除系统字段和单据实体外的所有字段
        for (Map.Entry<String, EntityItem<?>> entry : key2Item.entrySet()) {
            EntityItem<?> entityItem = entry.getValue();
            // Only the four creator/modifier audit fields and the bill entity survive. Controls
            // are removed only for the entity items removed here.
            if (!(entityItem instanceof NoCodeCreateDateField) && !(entityItem instanceof NoCodeCreatorField)
                    && !(entityItem instanceof NoCodeModifyDateField)
                    && !(entityItem instanceof NoCodeModifierField) && !(entityItem instanceof NoCodeBillEntity)){
                ControlAp<?> controlAp = key2Ap.get(entry.getKey());
                items.remove(entityItem);
                controlAps.remove(controlAp);
            }
        }

        // 再添加本次字段
        for(Map.Entry<Field<?>,FieldAp> entry: fields.entrySet()){
            Field<?> field = entry.getKey();
            FieldAp fieldAp = entry.getValue();
            // item为对应key的字段元数据
            EntityItem<?> entityItem = key2Item.get(field.getKey());
            // controlAp为对应key的控件元数据
            ControlAp<?> controlAp = key2Ap.get(fieldAp.getKey());

            // A blank id gets a fresh Uuid16. The field and its control share that id and both
            // hang under the root entity, so the control's field link matches.
            String fieldId = field.getId();
            if (StringUtils.isBlank(fieldId)) {
                fieldId = Uuid16.create().toString();
            }
            field.setId(fieldId);
            field.setParentId(rootId);

            fieldAp.setId(fieldId);
            fieldAp.setField(field);
            fieldAp.setFieldId(fieldId);
            fieldAp.setParentId(rootId);

            // A key with no stored item is appended at the end of both lists.
            if(Objects.isNull(entityItem)){
                items.add(field);
                controlAps.add(fieldAp);
            }else{
            	 // 不同元数据类型用不同字段名来判断字段号是否发生变化
                String fieldName = field.getFieldName();
                // The stored item under this key must be a Field, otherwise this cast throws
                // ClassCastException.
                String oldFieldName = ((Field<?>) entityItem).getFieldName();
                // Date ranges are compared by start date field name. The stored item must then
                // also be a NoCodeDateRangeField.
                if(field instanceof NoCodeDateRangeField) {
	                	  NoCodeDateRangeField rangeField=(NoCodeDateRangeField)field;
	                	  fieldName = rangeField.getStartDateFieldName();
	                	  NoCodeDateRangeField oldRangeField=(NoCodeDateRangeField)entityItem;
	                	  oldFieldName = oldRangeField.getStartDateFieldName();
                }
                // 字段号未发生变化 新增
                if(!StringUtils.isBlank(fieldName) && fieldName.equals(oldFieldName)) {
                	// 原字段号不应为空
                	if(StringUtils.isBlank(oldFieldName)) {
                		throw new KDBizException(ResManager.loadKDString("字段名不能为空", "NoCodeDesignerData_147", "bos-nocode-core", new Object[0]));
                	}
                	// 按新增处理（旧项已删除）
                	items.add(field);
                    controlAps.add(fieldAp);
                }else {
                	// 字段号发生变化  不进行更改
                	items.add(entityItem);
                	controlAps.add(controlAp);
                }
            }
        }
        Map<String, Object> content = formMeta.buildDesignMeta(localeId);

        Map<String, Object> result = this.save(content, designerMetadata, false);
        // "success" must hold a non-null Boolean, since unboxing null throws NullPointerException.
        if(!(boolean)result.get("success")){
            List<ErrorInfo> errorList = (List<ErrorInfo>)result.get("errors");
            return  buildErrMsg(errorList);
        }
        return null;
    }

    /**
     * 更新表单名称、菜单名称及主行实体字段
     */
    public String updateFieldItem(String formId, Map<Field<?>, FieldAp> fields, String formName) {
        String modelType = "NoCodeModel";
        String localeId = RequestContext.get().getLang().toString();
        Map<String, Object> designerMetadata = MetadataDao.loadDesignerMetadata(formId, localeId);
        FormMetadata formMeta = (FormMetadata)this.convertTo(designerMetadata, modelType);
        EntityMetadata entityMetadata = formMeta.getEntityMetadata();
        // The name is normalised once, so the form, the entity and the menu all get the same text.
        formName = FormMetaUtil.getValidFormName(formName);
        formMeta.setName(new LocaleString(formName));
        entityMetadata.setName(new LocaleString(formName));
        // 修改菜单名
        AppMenuService.create().updateMenuName(entityMetadata.getOriginAppNumber(), formId, formName);
        String rootId = entityMetadata.getRootEntity().getId();
        List<EntityItem<?>> items = entityMetadata.getItems();
        Map<String, EntityItem<?>> key2Item = items.stream()
                .collect(Collectors.toMap(AbstractElement::getKey, Function.identity()));
        for(Map.Entry<Field<?>,FieldAp> entry: fields.entrySet()){
            Field<?> field = entry.getKey();
            String key = field.getKey();
            EntityItem<?> entityItem = key2Item.get(key);
            String fieldId = field.getId();
            if (StringUtils.isBlank(fieldId)) {
                fieldId = Uuid16.create().toString();
            }
            field.setId(fieldId);
            field.setParentId(rootId);

            // Only entity items change here, not controls. A replaced field moves to the end of
            // the item list.
            if(Objects.isNull(entityItem)){
                items.add(field);
            }else{
                items.remove(entityItem);
                items.add(field);
            }
        }

        Map<String, Object> content = formMeta.buildDesignMeta(localeId);
        Map<String, Object> result = this.save(content);
        if(!(boolean)result.get("success")){
            List<ErrorInfo> errorList = (List<ErrorInfo>)result.get("errors");
            return  buildErrMsg(errorList);
        }
        return null;
    }



    /**
     *
     * @param fieldInfos  本次要修改的字段
     */
    public String updateOrDel(String formId, Map<String,Object> fieldInfos) {
        log.debug("本次要调整的字段为:"+fieldInfos+"FormId为:"+formId);
        String modelType = "NoCodeModel";
        String localeId = RequestContext.get().getLang().toString();
        Map<String, Object> designerMetadata = MetadataDao.loadDesignerMetadata(formId, localeId);
        FormMetadata formMeta = (FormMetadata)this.convertTo(designerMetadata, modelType);
        EntityMetadata entityMetadata = formMeta.getEntityMetadata();
        List<EntityItem<?>> items = entityMetadata.getItems();
        Map<String, EntityItem<?>> key2Item = items.stream()
                .collect(Collectors.toMap(AbstractElement::getKey, Function.identity()));
        // 找到form中的所有控件
        List<ControlAp<?>> controlAps = formMeta.getItems();
        Map<String, ControlAp<?>> key2Ap = controlAps.stream()
                .collect(Collectors.toMap(AbstractElement::getKey, Function.identity()));
        // Ids of the tables removed together with their select-bill fields. Their child fields are
        // cleared afterwards.
        List<String> parentIds = new ArrayList<>(10);
        // Each value must be a Map with a "status" entry. Statuses other than "delete" and "edit"
        // are ignored.
        for (Map.Entry<String, Object> entry : fieldInfos.entrySet()) {
            String key = entry.getKey();
            Map<String, Object> fieldInfo = (Map<String, Object>)entry.getValue();
            EntityItem<?> entityItem = key2Item.get(key);
            ControlAp<?> controlAp = key2Ap.get(key);
            String operateType = (String)fieldInfo.get("status");
            // 删除单个字段
            if("delete".equals(operateType)){
                // 选单据 平铺类型，删除选单据字段 以及 引用的单据体
                if (entityItem instanceof NoCodeMulRefBillField) {
                    if ("2".equals(((NoCodeMulRefBillField) entityItem).getShowType())) {
                        String tableKey = ((NoCodeMulRefBillField) entityItem).getRefTableKey();
                        // The referenced table must exist in the snapshot, otherwise
                        // tableItem.getId() throws NullPointerException.
                        EntityItem<?> tableItem = key2Item.get(tableKey);
                        ControlAp<?> tableAp = key2Ap.get(tableKey);
                        items.remove(tableItem);
                        parentIds.add(tableItem.getId());
                        if(tableAp != null){
                            controlAps.remove(tableAp);
                        }
                    }
                }

                items.remove(entityItem);
                if(controlAps != null && controlAp != null){
                    controlAps.remove(controlAp);
                }
            }else if("edit".equals(operateType)){
                String name = (String)fieldInfo.get("title");
                if(entityItem != null){
                    entityItem.setName(new LocaleString(name));
                }
                if(controlAp != null){
                    controlAp.setName(new LocaleString(name));
                }
            }
        }

        // 删除已删除单据体下的字段
        for (Map.Entry<String, EntityItem<?>> entry : key2Item.entrySet()) {
            // This runs after all deletes, so the children of every removed table go, whichever
            // order the keys came in.
            if (parentIds.contains(entry.getValue().getParentId())) {
                items.remove(entry.getValue());
                ControlAp<?> childAp = key2Ap.get(entry.getKey());
                controlAps.remove(childAp);
            }
        }

        Map<String, Object> content = formMeta.buildDesignMeta(localeId);
        Map<String, Object> result = this.save(content);
        if(!(boolean)result.get("success")){
            List<ErrorInfo> errorList = (List<ErrorInfo>)result.get("errors");
            return  buildErrMsg(errorList);
        }
        return null;
    }
    /**
     * 调整主行实体字段  增加 更新 删除
     */
    public String updateFieldItem(String formId, Map<Field<?>, FieldAp> fields,List<String> deleteKeys, List<Map<String,String>> editKeys, boolean inner2Outer) {
        log.debug("updateFieldItem本次要调整的字段为:"+fields+"FormId为:"+formId+"要删除的字段为："+deleteKeys);
        String modelType = "NoCodeModel";
        String localeId = RequestContext.get().getLang().toString();
        Map<String, Object> designerMetadata = MetadataDao.loadDesignerMetadata(formId, localeId);
        FormMetadata formMeta = (FormMetadata)this.convertTo(designerMetadata, modelType);
        EntityMetadata entityMetadata = formMeta.getEntityMetadata();

        String rootId = entityMetadata.getRootEntity().getId();
        List<EntityItem<?>> items = entityMetadata.getItems();
        Map<String, EntityItem<?>> key2Item = items.stream()
                .collect(Collectors.toMap(AbstractElement::getKey, Function.identity()));
        // 找到form中的所有控件
        List<ControlAp<?>> controlAps = formMeta.getItems();
        Map<String, ControlAp<?>> key2Ap = controlAps.stream()
                .collect(Collectors.toMap(AbstractElement::getKey, Function.identity()));

        // 新增对应字段
        for (Map.Entry<Field<?>, FieldAp> entry : fields.entrySet()) {
            Field<?> field = entry.getKey();
            String key = field.getKey();
            // item为对应key的字段元数据
            EntityItem<?> entityItem = key2Item.get(key);
            // controlAp为对应key的控件元数据
            ControlAp<?> controlAp = key2Ap.get(key);
            FieldAp fieldAp = entry.getValue();
            String fieldId = field.getId();
            if (StringUtils.isBlank(fieldId)) {
                fieldId = Uuid16.create().toString();
            }
            field.setId(fieldId);
            field.setParentId(rootId);

            // The stored propsDisplay is copied onto the incoming field, so this call never
            // changes it.
            if(field instanceof NoCodeMulRefBillField && entityItem instanceof NoCodeMulRefBillField){
                ((NoCodeMulRefBillField) field).setPropsDisplay(((NoCodeMulRefBillField) entityItem).getPropsDisplay());
            }

            fieldAp.setId(fieldId);
            fieldAp.setField(field);
            fieldAp.setFieldId(fieldId);
            fieldAp.setParentId(rootId);

            if(Objects.isNull(entityItem)){
                items.add(field);
                // New controls get status "4" unless inner2Outer is set, and fieldAp must then be
                // a NoCodeFieldAp. resetProp keeps Status for items that have no stored
                // counterpart, so this value survives resetRuleProps.
                if(!inner2Outer) {
                    ((NoCodeFieldAp)fieldAp).setStatus("4");
                }
                controlAps.add(fieldAp);
            }else{
                int index = items.indexOf(entityItem);
                if(index != -1){
                    // 不同元数据类型用不同字段名来判断字段号是否发生变化
                    String fieldName = field.getFieldName();
                    String oldFieldName = ((Field<?>) entityItem).getFieldName();
                    if(field instanceof NoCodeDateRangeField) {
                                NoCodeDateRangeField rangeField=(NoCodeDateRangeField)field;
                                fieldName = rangeField.getStartDateFieldName();
                                NoCodeDateRangeField oldRangeField=(NoCodeDateRangeField)entityItem;
                                oldFieldName = oldRangeField.getStartDateFieldName();
                    }

                    // 字段号未发生变化 替换
                    if(!StringUtils.isBlank(fieldName) && fieldName.equals(oldFieldName)) {
                        // 原字段号不应为空
                        if(StringUtils.isBlank(oldFieldName)) {
                            throw new KDBizException(ResManager.loadKDString("字段名不能为空。", "NoCodeDesignerData_147", "bos-nocode-core", new Object[0]));
                        }
                        // 在原位置替换旧项
                        field.setParentId(entityItem.getParentId());
                        // Replacing at the same index and keeping the old parent preserves order
                        // and container. If the field name changed, nothing is replaced and the
                        // incoming field is not added at all.
                        items.remove(index);
                        items.add(index,field);
                    }
                }

                // The control is replaced by the same field-name rule, checked separately, and
                // also keeps its stored parent.
                int index1 = controlAps.indexOf(controlAp);
                if(index1 != -1){
                    String fieldName = field.getFieldName();
                    String oldFieldName = ((Field<?>) entityItem).getFieldName();
                    if(field instanceof NoCodeDateRangeField) {
                        NoCodeDateRangeField rangeField=(NoCodeDateRangeField)field;
                        fieldName = rangeField.getStartDateFieldName();
                        NoCodeDateRangeField oldRangeField=(NoCodeDateRangeField)entityItem;
                        oldFieldName = oldRangeField.getStartDateFieldName();
                    }

                    if(!StringUtils.isBlank(fieldName) && fieldName.equals(oldFieldName)) {
                        fieldAp.setParentId(controlAp.getParentId());
                        controlAps.remove(index1);
                        controlAps.add(index1,fieldAp);
                    }
                }
            }
        }

        // deleteKeys and editKeys must be non-null. Deletions run after the additions above.
        if(!deleteKeys.isEmpty()) {
            log.debug("本次操作删除的字段是"+deleteKeys);
            List<String> parentIds = new ArrayList<>(10);
            for (String key : deleteKeys) {
                // item为对应key的字段元数据
                EntityItem<?> entityItem = key2Item.get(key);
                // 选单据 平铺类型，删除选单据字段 以及 引用的单据体
                if (entityItem instanceof NoCodeMulRefBillField) {
                    if ("2".equals(((NoCodeMulRefBillField) entityItem).getShowType())) {
                        String tableKey = ((NoCodeMulRefBillField) entityItem).getRefTableKey();
                        EntityItem<?> tableItem = key2Item.get(tableKey);
                        ControlAp<?> tableAp = key2Ap.get(tableKey);
                        items.remove(tableItem);
                        // The referenced table must exist, otherwise getId() throws
                        // NullPointerException.
                        parentIds.add(tableItem.getId());
                        if(tableAp != null){
                            controlAps.remove(tableAp);
                        }
                    }
                }
                items.remove(entityItem);
                ControlAp<?> controlAp = key2Ap.get(key);
                controlAps.remove(controlAp);
            }

            // 删除已删除单据体下的字段
            for (Map.Entry<String, EntityItem<?>> entry : key2Item.entrySet()) {
                if (parentIds.contains(entry.getValue().getParentId())) {
                    items.remove(entry.getValue());
                    ControlAp<?> childAp = key2Ap.get(entry.getKey());
                    controlAps.remove(childAp);
                }
            }
        }

        // Captions are applied last, to the objects held in the snapshot maps.
        if(!editKeys.isEmpty()) {
            for(Map<String, String> field: editKeys){
                String key = field.get("fieldKey");
                // item为对应key的字段元数据
                EntityItem<?> entityItem = key2Item.get(key);
                // controlAp为对应key的控件元数据
                ControlAp<?> controlAp = key2Ap.get(key);
                String name = field.get("fieldCaption");
                if(entityItem != null){
                    entityItem.setName(new LocaleString(name));
                }
                if(controlAp != null){
                    controlAp.setName(new LocaleString(name));
                }
            }
        }

        Map<String, Object> content = formMeta.buildDesignMeta(localeId);
        // For inner2Outer the built properties are saved as they are, without restoring the stored
        // rule values.
        if(!inner2Outer){
            // 找回业务规则相关属性
            this.resetRuleProps(content, designerMetadata);
        }
        Map<String, Object> result = this.save(content,designerMetadata,false);
        if(!(boolean)result.get("success")){
            List<ErrorInfo> errorList = (List<ErrorInfo>)result.get("errors");
            return  buildErrMsg(errorList);
        }
        return null;
    }

    /**
     * 重置前端业务规则属性
     */
    private void resetRuleProps(Map<String,Object> content,Map<String,Object> oldContent){
        //表单元数据
        this.resetFormMeta(content, oldContent, "formmeta");
        //实体元数据
        this.resetFormMeta(content, oldContent, "entitymeta");
    }

    /**
     * 重置本次修改的业务规则属性
     */
    private void resetFormMeta(Map<String, Object> content, Map<String, Object> oldContent, String type) {
        // Both "Items" values must be ArrayList instances, otherwise the cast throws. Stored items
        // need distinct "Key" values, because toMap throws on duplicates.
        List<Map<String, Object>> list = (ArrayList<Map<String, Object>>) ((Map<String, Object>) content.get(type)).get("Items");
        List<Map<String, Object>> oldList = (ArrayList<Map<String, Object>>) ((Map<String, Object>) oldContent.get(type)).get("Items");
        Map<String, Map<String, Object>> map = oldList.stream()
                .collect(Collectors.toMap(item1 -> (String) item1.get("Key"), Function.identity()));
        for (Map<String, Object> item : list) {
            // formmeta items restore control rule properties; entitymeta items restore default
            // values and FieldRequired.
            if ("formmeta".equals(type)) {
                resetProp(item, map, "FieldRequired");
                resetProp(item, map, "Status");
                resetProp(item, map, "Visibility");
            } else {
                resetProp(item, map, "NoCodeDefValue");
                resetProp(item, map, "UploadDefValue");
                resetProp(item, map, "PictureDefValue");
                resetProp(item, map, "DateRangeDefValue");
                resetProp(item, map, "FieldRequired");
            }
        }
    }

    /**
     * 重置字段属性
     */
    private void resetProp(Map<String, Object> item, Map<String, Map<String, Object>> map, String propName) {
        // An item with no stored counterpart loses the property, except Status, which is left as
        // built. A stored item passes its value back, or drops the property if it never had one,
        // so rule values set elsewhere are never kept.
        Map<String, Object> oldItem = map.get(item.get("Key"));
        if(oldItem==null){
            if("Status".equals(propName)) {
                return;
            }
            item.remove(propName);
            return;
        }
        if(oldItem.containsKey(propName)){
            item.put(propName, oldItem.get(propName));
        }else{
            item.remove(propName);
        }
    }

    /**
     * Joins all error texts with no separator. An empty list gives "".
     */
    private String buildErrMsg(List<ErrorInfo> errorList) {
        List<String> list = new ArrayList<>(10);
        for(ErrorInfo error: errorList){
            list.add(error.getError());
        }
        StringBuilder str = new StringBuilder();
        for (String c : list) {
            str.append(c);
        }
        //将除最后一个字符外的。换成，
        for (int i = 0; i < str.length() - 1; i++) {
            if (str.charAt(i) == '。') {
                str.setCharAt(i, '，');
            }
        }
        return str.toString();
    }

    /**
     * Builds a new writer on every call, for the given model type. Subclasses may override this.
     */
    protected MetadataWriter getMetadataWriter(String modelType) {
        return new MetadataWriter(modelType);
    }
}
