/*
 * Host stand-in: base bean of a control (appearance) of a form metadata.
 */
package kd.bos.metadata.form;

import kd.bos.metadata.AbstractElement;

public abstract class ControlAp<T> extends AbstractElement {
}
