/*
 * Host stand-in: the root entity of an entity metadata: db route, template flag, operations, permission dimension.
 */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;
import kd.bos.metadata.entity.operation.Operation;

public class MainEntity extends Entity<MainEntity, EntityItem<?>> {
	private String dbRoute;
	private boolean template;
	private List<Operation> operations = new ArrayList<>();
	private PermissionDimension permissionDimension;

	public boolean isTemplate() { return template; }
	public void setTemplate(boolean template) { this.template = template; }
	public List<Operation> getOperations() { return operations; }
	public void setOperations(List<Operation> operations) { this.operations = operations; }
	public PermissionDimension getPermissionDimension() { return permissionDimension; }
	public void setPermissionDimension(PermissionDimension permissionDimension) { this.permissionDimension = permissionDimension; }

	public String getDBRoute() { return dbRoute; }
	public void setdbRoute(String dbRoute) { this.dbRoute = dbRoute; }

	public static class PermissionDimension {
		private String dataDimension;
		private String dataDimensionField;

		public String getDataDimension() { return dataDimension; }
		public void setDataDimension(String dataDimension) { this.dataDimension = dataDimension; }
		public String getDataDimensionField() { return dataDimensionField; }
		public void setDataDimensionField(String dataDimensionField) { this.dataDimensionField = dataDimensionField; }
	}
}
