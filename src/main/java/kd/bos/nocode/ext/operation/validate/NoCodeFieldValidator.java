package kd.bos.nocode.ext.operation.validate;

/**
 * The validator that the designer registers by class name on the save operations of a no-code
 * form; the host runs it when records are saved.
 */
public class NoCodeFieldValidator {
}
