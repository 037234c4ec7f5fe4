package kd.bos.nocode.ext.metadata.form.control;

/**
 * The control of a date range field.
 */
public class NoCodeDateRangeFieldAp extends NoCodeFieldAp {
}
