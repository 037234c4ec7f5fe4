/*
 * Host stand-in: base bean of a form or entity metadata: header properties, a flat item list (each item
 * names its parent by ParentId; the root item has none and shares the metadata id) and build errors.
 */
package kd.bos.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.standin.MetaMapper;

public abstract class AbstractMetadata {
	private String id;
	private String key;
	private LocaleString name;
	private String modelType;
	private String parentId;
	private String inheritPath;
	private String masterId;
	private String devType;
	private String bizappId;
	private String isv;
	private String isvSign;
	private boolean enabled = true;
	private transient List<ErrorInfo> buildErrors = new ArrayList<>();
	private transient Map<String, Object> customProperties = new LinkedHashMap<>();

	public abstract List<? extends AbstractElement> getItems();

	/** Key of this metadata in a design map: "formmeta" or "entitymeta". */
	protected abstract String getDesignKey();

	public String getId() { return id; }

	/** A new id is taken over by the root item and by the items that named the old id as parent. */
	public void setId(String id) {
		String old = this.id;
		this.id = id;
		if (old != null && !old.equals(id)) {
			for (AbstractElement item : getItems()) {
				if (old.equals(item.getId())) {
					item.setId(id);
				}
				if (old.equals(item.getParentId())) {
					item.setParentId(id);
				}
			}
		}
	}

	public String getKey() { return key; }
	public void setKey(String key) { this.key = key; }
	public LocaleString getName() { return name; }
	public void setName(LocaleString name) { this.name = name; }
	public String getModelType() { return modelType; }
	public void setModelType(String modelType) { this.modelType = modelType; }
	public String getParentId() { return parentId; }
	public void setParentId(String parentId) { this.parentId = parentId; }
	public String getInheritPath() { return inheritPath; }
	public void setInheritPath(String inheritPath) { this.inheritPath = inheritPath; }
	public String getMasterId() { return masterId; }
	public void setMasterId(String masterId) { this.masterId = masterId; }
	public String getDevType() { return devType; }
	public void setDevType(String devType) { this.devType = devType; }
	public String getBizappId() { return bizappId; }
	public void setBizappId(String bizappId) { this.bizappId = bizappId; }
	public String getIsv() { return isv; }
	public void setIsv(String isv) { this.isv = isv; }
	public String getIsvSign() { return isvSign; }
	public void setIsvSign(String isvSign) { this.isvSign = isvSign; }
	public boolean isEnabled() { return enabled; }
	public void setEnabled(boolean enabled) { this.enabled = enabled; }
	public Map<String, Object> getCustomProperties() { return customProperties; }

	public List<ErrorInfo> getBuildErrors() { return buildErrors; }

	public void addError(ErrorInfo error) {
		buildErrors.add(error);
	}

	/** The design map {"id", "formmeta"/"entitymeta"} with names in the given language. */
	public Map<String, Object> buildDesignMeta(String localeId) {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("id", id);
		map.put(getDesignKey(), MetaMapper.toMap(this, localeId));
		return map;
	}
}
