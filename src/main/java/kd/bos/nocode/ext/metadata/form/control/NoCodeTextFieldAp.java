package kd.bos.nocode.ext.metadata.form.control;

/**
 * The control of a text field.
 */
public class NoCodeTextFieldAp extends NoCodeFieldAp {
}
