/*
 * Host stand-in: an assistant data field.
 */
package kd.bos.metadata.entity.businessfield;

public class AssistantField extends BasedataField {
	private String asstTypeId;

	public String getAsstTypeId() { return asstTypeId; }
	public void setAsstTypeId(String asstTypeId) { this.asstTypeId = asstTypeId; }
}
