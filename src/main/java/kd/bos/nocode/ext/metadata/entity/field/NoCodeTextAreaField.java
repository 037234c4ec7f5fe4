package kd.bos.nocode.ext.metadata.entity.field;

/**
 * A multi-line text field.
 */
public class NoCodeTextAreaField extends NoCodeTextField {
    public NoCodeTextAreaField() {
        setMaxLength(2000);
    }
}
