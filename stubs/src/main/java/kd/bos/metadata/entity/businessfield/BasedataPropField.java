/*
 * Host stand-in: a property of a referenced base data; its control field is the base data field.
 */
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class BasedataPropField extends Field<BasedataPropField> {
	private String refBaseFieldId;

	public String getRefBaseFieldId() { return refBaseFieldId; }
	public void setRefBaseFieldId(String refBaseFieldId) { this.refBaseFieldId = refBaseFieldId; }
}
