/*
 * Host stand-in: a field's design-time default value (a value text or an expression such as "now" or "today").
 */
package kd.bos.entity.property;

public class FieldDefValue {
	private String value;

	public FieldDefValue() {
	}

	public FieldDefValue(String value) {
		this.value = value;
	}

	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
}
