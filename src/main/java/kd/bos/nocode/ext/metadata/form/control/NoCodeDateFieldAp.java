package kd.bos.nocode.ext.metadata.form.control;

/**
 * The control of a date field.
 */
public class NoCodeDateFieldAp extends NoCodeFieldAp {
}
