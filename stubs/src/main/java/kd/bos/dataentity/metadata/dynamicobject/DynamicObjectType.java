/*
 * Host stand-in: a dynamic entity type: name, caption, owner type and its ordered properties.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
    private String name;
    private LocaleString displayName;
    private DynamicObjectType parent;
    private ISimpleProperty primaryKey;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public ISimpleProperty getPrimaryKey() {
        return primaryKey;
    }

    public void addProperty(DynamicProperty property) {
        property.setParent(this);
        properties.add(property);
        if (property.isPrimaryKey()) {
            primaryKey = property;
        }
    }

    /** The property of this type with the given name, or null. */
    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    /** Finds a property here or in the row types of collection properties; "entry.field" names a row field. */
    public IDataEntityProperty findProperty(String name) {
        if (name == null) {
            return null;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            DynamicProperty head = getProperty(name.substring(0, dot));
            return head instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) head).getDynamicCollectionItemPropertyType() != null
                    ? ((DynamicCollectionProperty) head).getDynamicCollectionItemPropertyType().findProperty(name.substring(dot + 1)) : null;
        }
        IDataEntityProperty p = properties.get(name);
        if (p != null) {
            return p;
        }
        for (IDataEntityProperty prop : properties) {
            if (prop instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) prop).getDynamicCollectionItemPropertyType() != null) {
                p = ((DynamicCollectionProperty) prop).getDynamicCollectionItemPropertyType().findProperty(name);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }

    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
