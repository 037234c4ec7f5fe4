package kd.bos.nocode.ext.metadata.entity.field;

/**
 * The system field holding when a record was last changed.
 */
public class NoCodeModifyDateField extends NoCodeCreateDateField {
}
