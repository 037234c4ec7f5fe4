/*
 * Host stand-in: the entry holding a record's name history; never a list column.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class NameVersionEntryProp extends EntryProp {
    public NameVersionEntryProp() {
    }

    public NameVersionEntryProp(String name, DynamicObjectType entryType) {
        super(name, entryType);
    }
}
