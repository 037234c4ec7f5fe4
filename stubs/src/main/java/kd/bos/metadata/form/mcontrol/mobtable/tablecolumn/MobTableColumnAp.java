/*
 * Host stand-in: a mobile table column control.
 */
package kd.bos.metadata.form.mcontrol.mobtable.tablecolumn;

import kd.bos.metadata.form.ControlAp;

public class MobTableColumnAp extends ControlAp<MobTableColumnAp> {
	private String mobTableField;

	public String getMobTableField() { return mobTableField; }
	public void setMobTableField(String mobTableField) { this.mobTableField = mobTableField; }
}
