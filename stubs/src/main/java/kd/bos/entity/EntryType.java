/*
 * Host stand-in: the row type of an entry.
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends DynamicObjectType {
    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
    }
}
