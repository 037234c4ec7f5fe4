/*
 * Host stand-in: a property of an entity type (name, caption, owning type, value type).
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataEntityProperty {
    String getName();

    LocaleString getDisplayName();

    DynamicObjectType getParent();

    Class<?> getPropertyType();
}
