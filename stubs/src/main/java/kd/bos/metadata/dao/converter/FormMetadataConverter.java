/*
 * Host stand-in: turns a design map {"formmeta", "entitymeta"} into a FormMetadata bound to its
 * EntityMetadata (an entity map alone gives the EntityMetadata), through the stand-in mapper.
 */
package kd.bos.metadata.dao.converter;

import java.util.Map;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.standin.MetaMapper;

public class FormMetadataConverter implements IMetadataConverter {
	@Override
	@SuppressWarnings("unchecked")
	public AbstractMetadata convertTo(Map<String, Object> content) {
		Map<String, Object> fm = (Map<String, Object>) content.get("formmeta");
		Map<String, Object> em = (Map<String, Object>) content.get("entitymeta");
		EntityMetadata entity = em == null ? null : MetaMapper.toMetadata(em, EntityMetadata.class);
		if (fm == null) {
			return entity;
		}
		FormMetadata form = MetaMapper.toMetadata(fm, FormMetadata.class);
		String entityId = form.getEntityId();
		form.bindEntityMetadata(entity);
		if (entityId != null) {
			form.setEntityId(entityId);
		}
		return form;
	}
}
