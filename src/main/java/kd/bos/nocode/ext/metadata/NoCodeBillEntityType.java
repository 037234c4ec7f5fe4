package kd.bos.nocode.ext.metadata;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * The entity type of the bill a ref bill field points to, as seen through that field: the referenced
 * form's head properties, each owned by this type.
 */
public class NoCodeBillEntityType extends DynamicObjectType {

    public NoCodeBillEntityType(DynamicObjectType billType) {
        super(billType.getName());
        setDisplayName(billType.getDisplayName());
        for (IDataEntityProperty p : billType.getProperties()) {
            if (p instanceof DynamicProperty && !(p instanceof DynamicCollectionProperty)) {
                addProperty(((DynamicProperty) p).copy());
            }
        }
    }
}
