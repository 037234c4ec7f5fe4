/*
 * Host stand-in: the root control of a form.
 */
package kd.bos.metadata.form;

public class FormAp extends ContainerAp<FormAp> {
}
