/*
 * Host stand-in: the root entity of a query list.
 */
package kd.bos.metadata.entity;

public class QueryEntity extends MainEntity {
	private String entityName;

	public String getEntityName() { return entityName; }
	public void setEntityName(String entityName) { this.entityName = entityName; }
}
