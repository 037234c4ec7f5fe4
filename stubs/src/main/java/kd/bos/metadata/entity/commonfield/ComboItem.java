/*
 * Host stand-in: an option (caption, value, order) of a combo field.
 */
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {
	private LocaleString caption;
	private String value;
	private int seq;

	public LocaleString getCaption() { return caption; }
	public void setCaption(LocaleString caption) { this.caption = caption; }
	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
	public int getSeq() { return seq; }
	public void setSeq(int seq) { this.seq = seq; }
}
