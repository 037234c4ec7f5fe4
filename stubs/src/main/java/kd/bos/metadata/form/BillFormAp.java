/*
 * Host stand-in: the root control of a bill form; the list and mobile layouts it may carry are not part of the design map.
 */
package kd.bos.metadata.form;

public class BillFormAp extends FormAp {
	private transient FormMetadata listMeta;
	private transient FormMetadata mobMeta;
	private transient FormMetadata mobListMeta;

	public FormMetadata getListMeta() { return listMeta; }
	public void setListMeta(FormMetadata listMeta) { this.listMeta = listMeta; }
	public FormMetadata getMobMeta() { return mobMeta; }
	public void setMobMeta(FormMetadata mobMeta) { this.mobMeta = mobMeta; }
	public FormMetadata getMobListMeta() { return mobListMeta; }
	public void setMobListMeta(FormMetadata mobListMeta) { this.mobListMeta = mobListMeta; }
}
