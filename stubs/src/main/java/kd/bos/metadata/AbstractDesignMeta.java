/*
 * Host stand-in: one stored design metadata record: header columns and the design map as JSON (Data).
 */
package kd.bos.metadata;

import kd.bos.dataentity.entity.LocaleString;

public class AbstractDesignMeta {
	private String id;
	private String key;
	private LocaleString name;
	private String modelType;
	private String category;
	private String entityId;
	private String masterId;
	private String bizappId;
	private boolean enabled;
	private String data;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getKey() { return key; }
	public void setKey(String key) { this.key = key; }
	public LocaleString getName() { return name; }
	public void setName(LocaleString name) { this.name = name; }
	public String getModelType() { return modelType; }
	public void setModelType(String modelType) { this.modelType = modelType; }
	public String getCategory() { return category; }
	public void setCategory(String category) { this.category = category; }
	public String getEntityId() { return entityId; }
	public void setEntityId(String entityId) { this.entityId = entityId; }
	public String getMasterId() { return masterId; }
	public void setMasterId(String masterId) { this.masterId = masterId; }
	public String getBizappId() { return bizappId; }
	public void setBizappId(String bizappId) { this.bizappId = bizappId; }
	public boolean isEnabled() { return enabled; }
	public void setEnabled(boolean enabled) { this.enabled = enabled; }
	public String getData() { return data; }
	public void setData(String data) { this.data = data; }
}
