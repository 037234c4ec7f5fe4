/*
 * Host stand-in: the main entity type of a form: head properties plus entries.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType {
    private String appId;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** Every field by name: head fields and the fields of each entry row, entries included, keys not. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        collect(this, fields);
        return fields;
    }

    private static void collect(DynamicObjectType type, Map<String, IDataEntityProperty> fields) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof ISimpleProperty && ((ISimpleProperty) p).isPrimaryKey())) {
                fields.putIfAbsent(p.getName(), p);
            }
            if (p instanceof EntryProp && ((EntryProp) p).getDynamicCollectionItemPropertyType() != null) {
                collect(((EntryProp) p).getDynamicCollectionItemPropertyType(), fields);
            }
        }
    }
}
