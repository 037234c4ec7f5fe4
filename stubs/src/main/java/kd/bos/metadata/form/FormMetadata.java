/*
 * Host stand-in: the form (layout) metadata: controls in a flat list, the root control first, bound to the
 * entity metadata it shows (EntityId).
 */
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.standin.MetaMapper;

public class FormMetadata extends AbstractMetadata {
	private String entityId;
	private List<ControlAp<?>> items = new ArrayList<>();
	private transient EntityMetadata entityMetadata;

	@Override
	public List<ControlAp<?>> getItems() { return items; }
	public void setItems(List<ControlAp<?>> items) { this.items = items; }
	public String getEntityId() { return entityId; }
	public void setEntityId(String entityId) { this.entityId = entityId; }
	public EntityMetadata getEntityMetadata() { return entityMetadata; }

	@Override
	protected String getDesignKey() {
		return "formmeta";
	}

	/** The root control takes the form's key (the designer checks the form key on it). */
	@Override
	public void setKey(String key) {
		super.setKey(key);
		items.stream().filter(FormAp.class::isInstance).findFirst().ifPresent(ap -> ap.setKey(key));
	}

	public FormAp getRootAp() {
		for (ControlAp<?> ap : items) {
			if (ap instanceof FormAp) {
				linkChildren();
				return (FormAp) ap;
			}
		}
		return null;
	}

	public ControlAp<?> getItem(String id) {
		for (ControlAp<?> ap : items) {
			if (ap.getId() != null && ap.getId().equals(id)) {
				return ap;
			}
		}
		return null;
	}

	/** Binds the entity metadata: field and entry controls get the entity items their ids name. */
	public void bindEntityMetadata(EntityMetadata entityMetadata) {
		this.entityMetadata = entityMetadata;
		if (entityMetadata == null) {
			return;
		}
		this.entityId = entityMetadata.getId();
		for (ControlAp<?> ap : items) {
			if (ap instanceof FieldAp) {
				EntityItem<?> item = entityMetadata.getItemById(((FieldAp) ap).getFieldId());
				((FieldAp) ap).setField(item instanceof Field ? (Field<?>) item : null);
			} else if (ap instanceof EntryAp) {
				((EntryAp) ap).setEntry(entityMetadata.getEntryById(((EntryAp) ap).getEntryId()));
			}
		}
		linkChildren();
	}

	private void linkChildren() {
		for (ControlAp<?> ap : items) {
			if (ap instanceof ContainerAp) {
				List<ControlAp<?>> children = ((ContainerAp<?>) ap).getItems();
				children.clear();
				for (ControlAp<?> c : items) {
					if (ap.getId() != null && ap.getId().equals(c.getParentId())) {
						children.add(c);
					}
				}
			}
		}
	}

	/** The form's design map and, when bound, its entity's, with names in the given language. */
	@Override
	public Map<String, Object> buildDesignMeta(String localeId) {
		Map<String, Object> map = super.buildDesignMeta(localeId);
		if (entityMetadata != null) {
			map.put("entitymeta", MetaMapper.toMap(entityMetadata, localeId));
		}
		return map;
	}
}
