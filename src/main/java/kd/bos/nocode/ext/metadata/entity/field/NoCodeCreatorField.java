package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.metadata.entity.businessfield.BasedataField;

/**
 * The system field holding the user who created a record.
 */
public class NoCodeCreatorField extends BasedataField {
    public NoCodeCreatorField() {
        setBaseEntityId("bos_user");
    }
}
