/*
 * Host stand-in: an entity (main entity or entry) of an entity metadata; getItems() holds its child items, filled by EntityMetadata.
 */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

public abstract class Entity<T, I> extends EntityItem<T> {
	private String tableName;
	private transient List<EntityItem<?>> items = new ArrayList<>();

	public String getTableName() { return tableName; }
	public void setTableName(String tableName) { this.tableName = tableName; }
	public List<EntityItem<?>> getItems() { return items; }
	public void setItems(List<EntityItem<?>> items) { this.items = items; }
}
