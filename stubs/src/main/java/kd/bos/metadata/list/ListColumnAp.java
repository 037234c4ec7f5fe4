/*
 * Host stand-in: a list column control.
 */
package kd.bos.metadata.list;

import kd.bos.metadata.form.ControlAp;

public class ListColumnAp extends ControlAp<ListColumnAp> {
	private String listFieldId;

	public String getListFieldId() { return listFieldId; }
	public void setListFieldId(String listFieldId) { this.listFieldId = listFieldId; }
}
