/*
 * Host stand-in: a field control; FieldId names the entity field, bound by FormMetadata.bindEntityMetadata.
 */
package kd.bos.metadata.form.control;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<FieldAp> {
	private String fieldId;
	private transient Field<?> field;

	public String getFieldId() { return fieldId; }
	public void setFieldId(String fieldId) { this.fieldId = fieldId; }
	public Field<?> getField() { return field; }
	public void setField(Field<?> field) { this.field = field; }
}
