/*
 * Host stand-in: a property of a dynamic entity type. Field properties of the stand-in ORM extend it.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.entity.property.IFieldHandle;

public class DynamicProperty implements ISimpleProperty, IFieldHandle, Cloneable {
    private String name;
    private LocaleString displayName;
    private DynamicObjectType parent;
    private Class<?> propertyType = String.class;
    private boolean primaryKey;
    private boolean sysField;
    private Object defaultValue;
    private final Map<String, Object> customProperties = new HashMap<>();

    public DynamicProperty() {
    }

    public DynamicProperty(String name, Class<?> propertyType) {
        this.name = name;
        this.propertyType = propertyType;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(Class<?> propertyType) {
        this.propertyType = propertyType;
    }

    @Override
    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    @Override
    public boolean isSysField() {
        return sysField;
    }

    public void setSysField(boolean sysField) {
        this.sysField = sysField;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** An extra setting of the field behind this property (e.g. "showType"), or null. */
    public Object getCustomProperty(String key) {
        return customProperties.get(key);
    }

    public void setCustomProperty(String key, Object value) {
        customProperties.put(key, value);
    }

    /** A copy of this property with no owner, for placing it in another type. */
    public DynamicProperty copy() {
        try {
            DynamicProperty p = (DynamicProperty) super.clone();
            p.parent = null;
            return p;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
