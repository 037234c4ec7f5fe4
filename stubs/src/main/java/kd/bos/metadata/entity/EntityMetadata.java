/*
 * Host stand-in: the entity metadata: entities and fields in a flat list, the root (main) entity first;
 * each item names its entity by ParentId. Entities' getItems() are filled from the list on access.
 */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class EntityMetadata extends AbstractMetadata {
	private List<EntityItem<?>> items = new ArrayList<>();

	@Override
	public List<EntityItem<?>> getItems() { return items; }
	public void setItems(List<EntityItem<?>> items) { this.items = items; }

	@Override
	protected String getDesignKey() {
		return "entitymeta";
	}

	public MainEntity getRootEntity() {
		for (EntityItem<?> item : items) {
			if (item instanceof MainEntity) {
				linkChildren();
				return (MainEntity) item;
			}
		}
		return null;
	}

	public List<Entity<?, ?>> getEntitys() {
		linkChildren();
		List<Entity<?, ?>> list = new ArrayList<>();
		for (EntityItem<?> item : items) {
			if (item instanceof Entity) {
				list.add((Entity<?, ?>) item);
			}
		}
		return list;
	}

	public EntryEntity getEntryById(String id) {
		EntityItem<?> item = getItemById(id);
		if (item instanceof EntryEntity) {
			linkChildren();
			return (EntryEntity) item;
		}
		return null;
	}

	public EntityItem<?> getItemById(String id) {
		for (EntityItem<?> item : items) {
			if (item.getId() != null && item.getId().equals(id)) {
				return item;
			}
		}
		return null;
	}

	public Field<?> getFieldByKey(String key) {
		for (EntityItem<?> item : items) {
			if (item instanceof Field && item.getKey() != null && item.getKey().equalsIgnoreCase(key)) {
				return (Field<?>) item;
			}
		}
		return null;
	}

	public String getDBRouteKey() {
		MainEntity root = getRootEntity();
		return root == null ? null : root.getDBRoute();
	}

	/** The number of the app the entity belongs to. */
	public String getOriginAppNumber() {
		if (getBizappId() == null) {
			return null;
		}
		DynamicObject app = BusinessDataServiceHelper.loadSingle(getBizappId(), "bos_devportal_bizapp", "number");
		return app == null ? null : app.getString("number");
	}

	private void linkChildren() {
		for (EntityItem<?> item : items) {
			if (item instanceof Entity) {
				List<EntityItem<?>> children = ((Entity<?, ?>) item).getItems();
				children.clear();
				for (EntityItem<?> c : items) {
					if (item.getId() != null && item.getId().equals(c.getParentId())) {
						children.add(c);
					}
				}
			}
		}
	}
}
