/*
 * Host stand-in: a list control bound to an entity.
 */
package kd.bos.metadata.list;

import kd.bos.metadata.form.ContainerAp;

public class BillListAp extends ContainerAp<BillListAp> {
	private String entityId;

	public String getEntityId() { return entityId; }
	public void setEntityId(String entityId) { this.entityId = entityId; }
}
