/*
 * Host stand-in: a base data reference field.
 */
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field<BasedataField> {
	private String baseEntityId;

	public String getBaseEntityId() { return baseEntityId; }
	public void setBaseEntityId(String baseEntityId) { this.baseEntityId = baseEntityId; }
}
