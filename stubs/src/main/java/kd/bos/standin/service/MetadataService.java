/*
 * Host stand-in: the host's metadata service, answering from the stand-in metadata store (MetadataDao) and
 * the entity types built from it (EntityMetadataCache). A form or entity is named by its number or its id.
 */
package kd.bos.standin.service;

import com.alibaba.fastjson.JSON;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;

public class MetadataService {

	/** The stored metadata with that number or id, or null. */
	static AbstractMetadata meta(String numberOrId, MetaCategory category) {
		AbstractMetadata meta = numberOrId == null ? null : MetadataDao.readMetaByNumber(numberOrId, category);
		String number = category == MetaCategory.Form ? MetadataDao.getNumberById(numberOrId)
				: MetadataDao.getEntityNumberById(numberOrId);
		return meta != null || number == null ? meta : MetadataDao.readMetaByNumber(number, category);
	}

	/** The entity number for a number or an id of stored entity metadata. */
	static String entityNumber(String numberOrId) {
		String number = MetadataDao.getEntityNumberById(numberOrId);
		return number == null ? numberOrId : number;
	}

	static Map<String, Object> map(Object... keyValues) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			m.put((String) keyValues[i], keyValues[i + 1]);
		}
		return m;
	}

	static String lang() {
		return RequestContext.get().getLang().toString();
	}

	static Map<String, Object> item(AbstractElement e) {
		return map("id", e.getId(), "key", e.getKey(), "type", e.getClass().getSimpleName(), "name",
				e.getName() == null ? null : e.getName().getLocaleValue(), "parentId", e.getParentId());
	}

	/** The form for the client: its controls as a tree under the root control. */
	public String loadClientFormMeta(String id) {
		FormMetadata form = (FormMetadata) meta(id, MetaCategory.Form);
		if (form == null) {
			return null;
		}
		Map<String, Map<String, Object>> byId = new LinkedHashMap<>();
		for (AbstractElement ap : form.getItems()) {
			byId.put(ap.getId(), item(ap));
		}
		Map<String, Object> root = null;
		for (Map<String, Object> m : byId.values()) {
			Map<String, Object> parent = byId.get((String) m.get("parentId"));
			if (parent == null) {
				root = root == null ? m : root;
			} else {
				((List<Object>) parent.computeIfAbsent("items", k -> new ArrayList<>())).add(m);
			}
		}
		return JSON.toJSONString(map("formId", form.getKey(), "name", form.getName() == null ? null
				: form.getName().getLocaleValue(), "entityId", form.getEntityId(), "root", root));
	}

	/** The form's controls, one entry each. */
	public String getControls(String formId) {
		AbstractMetadata form = meta(formId, MetaCategory.Form);
		if (form == null) {
			return null;
		}
		List<Map<String, Object>> controls = new ArrayList<>();
		for (AbstractElement ap : form.getItems()) {
			controls.add(item(ap));
		}
		return JSON.toJSONString(controls);
	}

	public String loadEntityOperationMeta(String entityId, String operKey) {
		return JSON.toJSONString(EntityMetadataCache.getDataEntityOperate(entityNumber(entityId), operKey));
	}

	public List<Map<String, Object>> loadEntityAllOperationMeta(String entityId) {
		return EntityMetadataCache.getDataEntityOperations(entityNumber(entityId)).getOperations();
	}

	/** The runtime entity type: its properties, entries with their own properties. */
	public String loadEntityMeta(String entityId) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber(entityId));
		return type == null ? null : JSON.toJSONString(describe(type));
	}

	/** EntityMetadataCache is the stand-in's only entity type cache. */
	public String loadEntityMetaFromCache(String entityId) {
		return loadEntityMeta(entityId);
	}

	private static Map<String, Object> describe(DynamicObjectType type) {
		List<Map<String, Object>> props = new ArrayList<>();
		for (IDataEntityProperty p : type.getProperties()) {
			Map<String, Object> prop = map("name", p.getName(), "displayName", p.getDisplayName() == null ? null
					: p.getDisplayName().getLocaleValue(), "type", p.getClass().getSimpleName(), "propertyType",
					p.getPropertyType() == null ? null : p.getPropertyType().getSimpleName());
			if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType() != null) {
				prop.put("itemType", describe(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType()));
			}
			props.add(prop);
		}
		return map("name", type.getName(), "displayName", type.getDisplayName() == null ? null
				: type.getDisplayName().getLocaleValue(), "properties", props);
	}
}
