/*
 * Host stand-in: a property of a plain Java entity class (not of a dynamic entity type).
 */
package kd.bos.dataentity.metadata.clr;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DataEntityProperty implements IDataEntityProperty {
    private final String name;
    private final Class<?> propertyType;

    public DataEntityProperty(String name, Class<?> propertyType) {
        this.name = name;
        this.propertyType = propertyType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }

    @Override
    public DynamicObjectType getParent() {
        return null;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }
}
