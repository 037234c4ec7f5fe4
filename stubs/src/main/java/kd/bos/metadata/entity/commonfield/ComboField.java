/*
 * Host stand-in: a combo (drop-down) field with its options.
 */
package kd.bos.metadata.entity.commonfield;

import java.util.ArrayList;
import java.util.List;

public class ComboField extends Field<ComboField> {
	private int maxLength = 100;
	private String defValue;
	private List<ComboItem> items = new ArrayList<>();

	public int getMaxLength() { return maxLength; }
	public void setMaxLength(int maxLength) { this.maxLength = maxLength; }
	public String getDefValue() { return defValue; }
	public void setDefValue(String defValue) { this.defValue = defValue; }
	public List<ComboItem> getItems() { return items; }
	public void setItems(List<ComboItem> items) { this.items = items; }

	@Override
	public int getFieldLen() { return maxLength; }
}
