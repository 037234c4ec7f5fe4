/*
 * Host stand-in: the root entity of a base data form.
 */
package kd.bos.metadata.entity;

public class BaseEntity extends BillEntity {
	private String nameFieldId;
	private String numberFieldId;

	public String getNameFieldId() { return nameFieldId; }
	public void setNameFieldId(String nameFieldId) { this.nameFieldId = nameFieldId; }
	public String getNumberFieldId() { return numberFieldId; }
	public void setNumberFieldId(String numberFieldId) { this.numberFieldId = numberFieldId; }
}
