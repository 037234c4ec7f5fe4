/*
 * Host stand-in: a flat field control.
 */
package kd.bos.metadata.form.control;

public class FlatFieldAp extends FieldAp {
}
