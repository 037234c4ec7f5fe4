/*
 * Host stand-in: base bean of every metadata element (entity items, controls). Properties map to the
 * PascalCase keys of a design map; keys without a bean property are kept in getCustomProperties().
 * A transient field marks a property the design map does not hold (a resolved reference).
 */
package kd.bos.metadata;

import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.dataentity.entity.LocaleString;

public abstract class AbstractElement {
	private String id;
	private String key;
	private LocaleString name;
	private String parentId;
	private int index;
	private boolean inherit;
	private transient Map<String, Object> customProperties = new LinkedHashMap<>();

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getKey() { return key; }
	public void setKey(String key) { this.key = key; }
	public LocaleString getName() { return name; }
	public void setName(LocaleString name) { this.name = name; }
	public String getParentId() { return parentId; }
	public void setParentId(String parentId) { this.parentId = parentId; }
	public int getIndex() { return index; }
	public void setIndex(int index) { this.index = index; }
	public boolean isInherit() { return inherit; }
	public void setInherit(boolean inherit) { this.inherit = inherit; }
	public Map<String, Object> getCustomProperties() { return customProperties; }
}
