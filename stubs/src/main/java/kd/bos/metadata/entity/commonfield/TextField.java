/*
 * Host stand-in: a text field.
 */
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field<TextField> {
	private int maxLength = 50;
	private String defValue;

	public int getMaxLength() { return maxLength; }
	public void setMaxLength(int maxLength) { this.maxLength = maxLength; }
	public String getDefValue() { return defValue; }
	public void setDefValue(String defValue) { this.defValue = defValue; }

	@Override
	public int getFieldLen() { return maxLength; }
}
