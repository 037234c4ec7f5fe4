/*
 * Host stand-in: a multi-select base data field kept in its own table.
 */
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class MulBasedataField extends Field<MulBasedataField> {
	private String tableName;
	private String baseEntityId;

	public String getTableName() { return tableName; }
	public void setTableName(String tableName) { this.tableName = tableName; }
	public String getBaseEntityId() { return baseEntityId; }
	public void setBaseEntityId(String baseEntityId) { this.baseEntityId = baseEntityId; }
}
