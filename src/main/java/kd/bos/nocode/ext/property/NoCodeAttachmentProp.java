package kd.bos.nocode.ext.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The property of an attachment field: rows each holding the attachment record under "fbasedataid".
 */
public class NoCodeAttachmentProp extends DynamicCollectionProperty implements NoCodeProp {
    public NoCodeAttachmentProp() {
    }

    public NoCodeAttachmentProp(String name, DynamicObjectType rowType) {
        super(name, rowType);
    }
}
