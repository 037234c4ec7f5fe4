/*
 * Host stand-in: base bean of a field of an entity; the db type and length are derived from the field class.
 */
package kd.bos.metadata.entity.commonfield;

import java.sql.Types;
import kd.bos.metadata.entity.EntityItem;

public abstract class Field<T> extends EntityItem<T> {
	private String fieldName;
	private boolean mustInput;
	private boolean enableNull;
	private boolean encrypt;
	private transient Field<?> controlField;

	public String getFieldName() { return fieldName; }
	public void setFieldName(String fieldName) { this.fieldName = fieldName; }
	public boolean isMustInput() { return mustInput; }
	public void setMustInput(boolean mustInput) { this.mustInput = mustInput; }
	public boolean isEnableNull() { return enableNull; }
	public void setEnableNull(boolean enableNull) { this.enableNull = enableNull; }
	public boolean isEncrypt() { return encrypt; }
	public void setEncrypt(boolean encrypt) { this.encrypt = encrypt; }
	public Field<?> getControlField() { return controlField; }
	public void setControlField(Field<?> controlField) { this.controlField = controlField; }

	public int getFieldDBType() { return Types.VARCHAR; }
	public int getFieldLen() { return 0; }
	public Object getDBDefValue() { return null; }
}
