/*
 * Host stand-in: an entry (table) property; its value is the entry's rows.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp extends DynamicCollectionProperty {
    public EntryProp() {
    }

    public EntryProp(String name, DynamicObjectType entryType) {
        super(name, entryType);
    }
}
