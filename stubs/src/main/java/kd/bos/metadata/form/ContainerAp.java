/*
 * Host stand-in: a container control; getItems() holds its child controls, filled by FormMetadata.
 */
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

public abstract class ContainerAp<T> extends ControlAp<T> {
	private transient List<ControlAp<?>> items = new ArrayList<>();

	public List<ControlAp<?>> getItems() { return items; }
	public void setItems(List<ControlAp<?>> items) { this.items = items; }
}
