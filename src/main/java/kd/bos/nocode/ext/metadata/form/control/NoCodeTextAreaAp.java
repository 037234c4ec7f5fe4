package kd.bos.nocode.ext.metadata.form.control;

/**
 * The control of a multi-line text field.
 */
public class NoCodeTextAreaAp extends NoCodeFieldAp {
}
