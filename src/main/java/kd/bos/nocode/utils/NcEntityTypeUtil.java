/*
 * Resolves a no-code form identifier, which may be a form id or a number, to the bill entity's
 * number or id through MetadataDao. On that it builds entity type lookup, the list of displayable
 * properties, primary key conversion and the layout tree sent to the client. A lookup that misses
 * returns the input unchanged, so callers still get a key for unknown forms.
 */
package kd.bos.nocode.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;

/**
 * 无代码表单实体类型工具：表单标识（id 或编码）与单据实体编码的转换、运行时表达式等
 */
public final class NcEntityTypeUtil {

    private NcEntityTypeUtil() {
    }

    /**
     * 表单标识可以是表单 id 或编码，返回单据实体编码
     */
    public static String getRealBillEntityNumber(String formId) {
        // A non-null number means formId is an id. Otherwise formId is taken to be the number
        // already, so a number such as act_bill comes back as is.
        String number = MetadataDao.getEntityNumberById(formId);
        return number == null ? formId : number;
    }

    /**
     * 表单标识可以是表单 id 或编码，返回单据实体 id
     */
    public static String getRealBillEntityId(String formId) {
        if (MetadataDao.getEntityNumberById(formId) != null) {
            return formId;
        }
        // Not an id, so it is read as a form number; if no form has that number, the input is
        // returned.
        FormMetadata form = (FormMetadata) MetadataDao.readMetaByNumber(formId, MetaCategory.Form);
        return form == null ? formId : form.getEntityId();
    }

    public static boolean isFormExist(String formId) {
        // A blank id is rejected without any lookup; otherwise either an id match or a number
        // check is enough.
        return StringUtils.isNotBlank(formId) && (MetadataDao.getEntityNumberById(formId) != null
                || MetadataDao.checkNumber(formId));
    }

    /**
     * 单据实体类型，表单不存在时为 null
     */
    public static MainEntityType getDataEntityType(String billEntityId) {
        if (!isFormExist(billEntityId)) {
            return null;
        }
        // The cache is keyed by number, so an id is converted first.
        return EntityMetadataCache.getDataEntityType(getRealBillEntityNumber(billEntityId));
    }

    public static boolean existProperty(MainEntityType dt, String fieldName) {
        return dt != null && fieldName != null && dt.findProperty(fieldName) != null;
    }

    /**
     * 显示用的属性：除主键外的单据头属性，按实体中的顺序
     */
    public static List<IDataEntityProperty> getDisplayProperties(MainEntityType dt) {
        List<IDataEntityProperty> list = new ArrayList<>();
        for (IDataEntityProperty p : dt.getProperties()) {
            // Only simple properties flagged as primary key are dropped; dt must not be null.
            if (!(p instanceof ISimpleProperty && ((ISimpleProperty) p).isPrimaryKey())) {
                list.add(p);
            }
        }
        return list;
    }

    /**
     * 主键值按实体主键类型转换
     */
    public static Object convertPKValueType(MainEntityType dt, String value) {
        ISimpleProperty pk = dt.getPrimaryKey();
        // With no primary key, the value is treated as a Long.
        Class<?> type = pk == null ? Long.class : pk.getPropertyType();
        if (type == Long.class || type == long.class) {
            // The value is trimmed before parsing, so " 42 " gives 42L, and a non-numeric string
            // throws NumberFormatException. For other key types the string is returned untrimmed.
            return Long.valueOf(value.trim());
        }
        if (type == Integer.class || type == int.class) {
            return Integer.valueOf(value.trim());
        }
        return value;
    }

    /**
     * 设计器保存的表达式为 "运行时表达式@@显示表达式@@版本"，取运行时部分
     */
    public static String getRuntimeExpression(String expression) {
        if (expression == null) {
            return null;
        }
        int index = expression.indexOf("@@");
        // Example: "a+b@@A plus B@@1" gives "a+b"; text without @@ is only trimmed.
        return (index < 0 ? expression : expression.substring(0, index)).trim();
    }

    /**
     * 表单布局的客户端项（树）：id(标识)、type、FieldType、text(多语言名称)、items(容器的子项)
     */
    public static List<Map<String, Object>> getFormClientItems(String formId) {
        FormMetadata form = (FormMetadata) MetadataDao.readRuntimeMeta(getRealBillEntityId(formId), MetaCategory.Form);
        Map<String, List<ControlAp<?>>> children = new HashMap<>();
        String rootId = null;
        // A control with a blank parent id is the root, and if several have one, the last wins.
        // All other controls are grouped by parent id for the recursion.
        for (ControlAp<?> ap : form.getItems()) {
            if (StringUtils.isBlank(ap.getParentId())) {
                rootId = ap.getId();
            } else {
                children.computeIfAbsent(ap.getParentId(), k -> new ArrayList<>()).add(ap);
            }
        }
        // With no root, rootId is null and the tree is empty, because no control was grouped under
        // null.
        return clientItems(children, rootId);
    }

    private static List<Map<String, Object>> clientItems(Map<String, List<ControlAp<?>>> children, String parentId) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (ControlAp<?> ap : children.getOrDefault(parentId, new ArrayList<>())) {
            Map<String, Object> item = new HashMap<>();
            String type = ap.getClass().getSimpleName();
            // Containers are recognised by class name: any control whose simple name contains
            // GroupContainer gets nested items. Other controls are listed without their children.
            boolean group = type.contains("GroupContainer");
            // The client id is the control's key, while the recursion below follows the metadata
            // id.
            item.put("id", ap.getKey());
            item.put("type", group ? "groupcontainer" : type.toLowerCase());
            item.put("FieldType", ap instanceof FieldAp && ((FieldAp) ap).getField() != null ? ((FieldAp) ap).getField().getClass().getSimpleName() : null);
            Map<String, String> text = new HashMap<>();
            if (ap.getName() != null) {
                // Names are copied into a new map, so the client data can change without touching
                // the metadata.
                text.putAll(ap.getName());
            }
            item.put("text", text);
            if (group) {
                item.put("items", clientItems(children, ap.getId()));
            }
            items.add(item);
        }
        return items;
    }
}
