/*
 * Host stand-in: a property whose value is a collection of rows of an item type.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicCollectionProperty extends DynamicProperty {
    private DynamicObjectType itemType;

    public DynamicCollectionProperty() {
        setPropertyType(DynamicObjectCollection.class);
    }

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name, DynamicObjectCollection.class);
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    @Override
    public void setParent(DynamicObjectType parent) {
        super.setParent(parent);
        if (itemType != null) {
            itemType.setParent(parent);
        }
    }
}
