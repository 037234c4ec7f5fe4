/*
 * Host stand-in: a common filter column control.
 */
package kd.bos.metadata.filter;

import kd.bos.metadata.form.ControlAp;

public class CommonFilterColumnAp extends ControlAp<CommonFilterColumnAp> {
	private boolean mustInput;
	private String defValue;
	private String fieldName;

	public boolean isMustInput() { return mustInput; }
	public void setMustInput(boolean mustInput) { this.mustInput = mustInput; }
	public String getDefValue() { return defValue; }
	public void setDefValue(String defValue) { this.defValue = defValue; }
	public String getFieldName() { return fieldName; }
	public void setFieldName(String fieldName) { this.fieldName = fieldName; }
}
