/*
 * Implements the save api. It checks that the form has a save operation and that data is a record
 * or a list of records. For each record it checks must-input header fields, converts posted values
 * to property types, saves the record and adds an item with its number, new id and errors. Records
 * are handled one by one, so a record that fails these checks does not stop the others.
 */
package kd.bos.nocode.restapi.action.operation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.nocode.restapi.action.operation.upper.AbstractEntryRestApiOperation;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.result.RestBaseFilterItemData;
import kd.bos.nocode.restapi.api.result.RestBaseFilterResult;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * "{formId}/save": saves the records posted in "data" and answers one item per record. A list of
 * records numbers them from 1, a single record is number 0. A record missing a must-input header
 * value, or with a value that does not convert to its field's type, is not saved; its item carries the errors.
 */
public class SaveRestApiOperation extends AbstractEntryRestApiOperation<RestBaseFilterResult> {

    public SaveRestApiOperation(RestApiRequest<Map<String, Object>> request) {
        super(request);
    }

    @Override
    @SuppressWarnings("unchecked")
    public RestBaseFilterResult execute() {
        // Checked before data is read, so a form without save rejects every request with a
        // bad-request error.
        if (!hasOp("save")) {
            throw new RestApiException(RestApiErrorCode.HTTP_BAD_REQUEST,
                    ResManager.loadKDString("表单没有保存操作。", "SaveRestApiOperation_0", "bos-nocode-core"));
        }
        Object data = request.getData().get("data");
        if (!(data instanceof List) && !(data instanceof Map)) {
            throw new RestApiException(RestApiErrorCode.HTTP_BAD_REQUEST,
                    ResManager.loadKDString("请求缺少表单记录 data。", "SaveRestApiOperation_1", "bos-nocode-core"));
        }
        // A single map is wrapped so that one loop handles both shapes.
        List<Object> records = data instanceof List ? (List<Object>) data : Collections.singletonList(data);
        String number = NcEntityTypeUtil.getRealBillEntityNumber(getFormId());
        // type supplies property types for conversion, while meta supplies must-input flags and
        // the display names of root fields.
        MainEntityType type = EntityMetadataCache.getDataEntityType(number);
        EntityMetadata meta = (EntityMetadata) MetadataDao.readMetaByNumber(number, MetaCategory.Entity);
        RestBaseFilterResult result = new RestBaseFilterResult();
        for (int i = 0; i < records.size(); i++) {
            // A list element that is not a map is treated as an empty record, so each must-input
            // field reports an error for it.
            Map<String, Object> record = records.get(i) instanceof Map ? (Map<String, Object>) records.get(i) : Collections.emptyMap();
            List<String> errors = new ArrayList<>();
            // Only root-entity items are checked. A null value or an empty string counts as
            // missing, while spaces or zero pass.
            for (EntityItem<?> item : meta.getRootEntity().getItems()) {
                Object value = record.get(item.getKey());
                if (item instanceof Field && ((Field<?>) item).isMustInput() && (value == null || "".equals(value))) {
                    // Falls back to the field key when the field has no name.
                    String name = item.getName() == null ? item.getKey() : item.getName().getLocaleValue();
                    errors.add(ResManager.loadKDString("请填写“%s”。", "SaveRestApiOperation_2", "bos-nocode-core", name));
                }
            }
            Object id = null;
            // Conversion runs only when required fields are present, so a record reports missing
            // fields or bad values, not both.
            if (errors.isEmpty()) {
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(number);
                for (Map.Entry<String, Object> e : record.entrySet()) {
                    DynamicProperty prop = type.getProperty(e.getKey());
                    // Keys that match no property are ignored, and so is the primary key, so a
                    // posted id cannot set the new record's key.
                    if (prop != null && !prop.isPrimaryKey()) {
                        try {
                            // A value that fails to parse, such as "12a" for a Long field, adds an
                            // error. The loop goes on, so every bad value in the record is
                            // reported.
                            obj.set(prop.getName(), convert(e.getValue(), prop.getPropertyType()));
                        } catch (NumberFormatException ex) {
                            errors.add(ResManager.loadKDString("“%s”的值无效：%s。", "SaveRestApiOperation_3", "bos-nocode-core", e.getKey(), e.getValue()));
                        }
                    }
                }
                if (errors.isEmpty()) {
                    // Saved only with no errors, so id stays null for rejected records.
                    SaveServiceHelper.save(new DynamicObject[]{obj});
                    id = obj.getPkValue();
                }
            }
            // List records are numbered from 1 in posted order, and a lone record is 0.
            result.getResult().add(new RestBaseFilterItemData(data instanceof List ? i + 1 : 0, id, errors));
        }
        return result;
    }

    private static Object convert(Object value, Class<?> type) {
        // null, an unknown type, or a value already of the type is returned as it is.
        if (value == null || type == null || type.isInstance(value)) {
            return value;
        }
        // Other values go through their text form. Integer 5 for a BigDecimal field becomes new
        // BigDecimal("5"), while 3.7 for a Long field throws NumberFormatException.
        String text = String.valueOf(value);
        if (type == BigDecimal.class) {
            return new BigDecimal(text);
        } else if (type == Long.class || type == long.class) {
            return Long.valueOf(text);
        } else if (type == Integer.class || type == int.class) {
            return Integer.valueOf(text);
        } else if (type == String.class) {
            return text;
        }
        // Types not handled above get the raw value unchanged.
        return value;
    }
}
