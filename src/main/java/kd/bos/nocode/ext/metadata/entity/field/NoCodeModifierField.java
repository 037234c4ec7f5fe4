package kd.bos.nocode.ext.metadata.entity.field;

/**
 * The system field holding the user who last changed a record.
 */
public class NoCodeModifierField extends NoCodeCreatorField {
}
