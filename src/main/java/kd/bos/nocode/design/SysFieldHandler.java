/*
 * Adds the system fields a no-code form needs to the root entity of its metadata. handleSysFields
 * calls ensure once per field type. ensure looks for that exact class among the new items and,
 * when the type is missing, builds a field from the old metadata's field of the same class or from
 * defaults, then appends it under the root. The bill number field is added only when the root
 * control's setting JSON enables it. Fields are only ever added, never removed, so turning the
 * setting off later keeps an existing bill number field.
 */
package kd.bos.nocode.design;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.FormAp;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeBillNoField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeCreateDateField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeCreatorField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeModifierField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeModifyDateField;
import kd.bos.nocode.ext.metadata.form.NoCodeBillFormAp;

/**
 * Keeps the system fields of a no-code form on its root entity: creator, create time, modifier and
 * modify time always, the bill number when the system setting enables it ("enableBillNo": true).
 */
public class SysFieldHandler {
    public static final String ENABLE_BILL_NO = "enableBillNo";
    private static final String PROJECT = "bos-nocode-core";

    public static SysFieldHandler create() {
        return new SysFieldHandler();
    }

    /**
     * Adds each missing system field under the root entity. A field the old metadata had is taken
     * over with its id and field name, so its column stays the same.
     */
    public void handleSysFields(EntityMetadata entityMetadata, EntityMetadata oldEntityMetadata, FormAp rootAp) {
        MainEntity root = entityMetadata.getRootEntity();
        // Without a root entity there is no parent id for the new fields, so nothing is added.
        if (root == null) {
            return;
        }
        ensure(entityMetadata, oldEntityMetadata, root, NoCodeCreatorField.class, NoCodeCreatorField::new,
                "creator", "fcreatorid", ResManager.loadKDString("创建人", "SysFieldHandler_0", PROJECT));
        ensure(entityMetadata, oldEntityMetadata, root, NoCodeCreateDateField.class, NoCodeCreateDateField::new,
                "createtime", "fcreatetime", ResManager.loadKDString("创建时间", "SysFieldHandler_1", PROJECT));
        ensure(entityMetadata, oldEntityMetadata, root, NoCodeModifierField.class, NoCodeModifierField::new,
                "modifier", "fmodifierid", ResManager.loadKDString("修改人", "SysFieldHandler_2", PROJECT));
        ensure(entityMetadata, oldEntityMetadata, root, NoCodeModifyDateField.class, NoCodeModifyDateField::new,
                "modifytime", "fmodifytime", ResManager.loadKDString("修改时间", "SysFieldHandler_3", PROJECT));
        // Three checks run in order: the root control must be a NoCodeBillFormAp, its setting text
        // must not be blank, and the parsed map must enable the bill number. A plain FormAp root,
        // as on a custom page, never gets one.
        if (rootAp instanceof NoCodeBillFormAp && StringUtils.isNotBlank(((NoCodeBillFormAp) rootAp).getSysSetting())
                && enableBillNo(SerializationUtils.fromJsonString(((NoCodeBillFormAp) rootAp).getSysSetting(), Map.class))) {
            ensure(entityMetadata, oldEntityMetadata, root, NoCodeBillNoField.class, NoCodeBillNoField::new,
                    "billno", "fbillno", ResManager.loadKDString("单据编号", "SysFieldHandler_4", PROJECT));
        }
    }

    /**
     * The value goes through String.valueOf before parsing, so both Boolean true and the text
     * "TRUE" in any case enable it. A missing key becomes "null" and so gives false, as does a
     * null map.
     */
    public boolean enableBillNo(Map<String, Object> sysSetting) {
        return sysSetting != null && Boolean.parseBoolean(String.valueOf(sysSetting.get(ENABLE_BILL_NO)));
    }

    /**
     * Returns null when there is none. Because find compares exact classes, a subclass of
     * NoCodeBillNoField is not found, which is also why the cast cannot fail.
     */
    public NoCodeBillNoField getBillNoField(List<EntityItem<?>> items) {
        return (NoCodeBillNoField) find(items, NoCodeBillNoField.class);
    }

    public boolean existBillNoField(List<EntityItem<?>> items) {
        return getBillNoField(items) != null;
    }

    private static EntityItem<?> find(List<EntityItem<?>> items, Class<?> type) {
        // Exact class match: a modifier field is not also taken for a creator field.
        for (EntityItem<?> item : items) {
            if (item.getClass() == type) {
                return item;
            }
        }
        return null;
    }

    private static <T extends Field<?>> void ensure(EntityMetadata meta, EntityMetadata old, MainEntity root,
                                                    Class<T> type, Supplier<T> factory, String key,
                                                    String fieldName, String name) {
        // An existing field of this type is kept with all its settings, so calling handleSysFields
        // again adds nothing.
        if (find(meta.getItems(), type) != null) {
            return;
        }
        // The old metadata serves only as a source of identity. For example, a creator field the
        // user renamed keeps its key, id and column instead of falling back to "creator" and
        // "fcreatorid".
        EntityItem<?> previous = old == null ? null : find(old.getItems(), type);
        T field = factory.get();
        field.setId(previous != null ? previous.getId() : Uuid16.create().toString());
        field.setKey(previous != null ? previous.getKey() : key);
        // The name falls back to the default text when the old field has none, even though its id
        // and key are taken over.
        field.setName(previous != null && previous.getName() != null ? previous.getName() : new LocaleString(name));
        // The cast holds because find matched the exact class T, which extends Field.
        field.setFieldName(previous != null ? ((Field<?>) previous).getFieldName() : fieldName);
        // The new field is parented to the root entity and appended after every existing item.
        field.setParentId(root.getId());
        meta.getItems().add(field);
    }
}
