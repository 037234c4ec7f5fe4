/*
 * Host stand-in: saves metadata into the stand-in metadata store (MetadataDao) and describes metadata as
 * stored design records.
 */
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.AbstractMetadata;

public class MetadataWriter {
	private final String modelType;

	public MetadataWriter(String modelType) {
		this.modelType = modelType;
	}

	public String getModelType() {
		return modelType;
	}

	/** Stores each metadata (a draft the same way); the result has success, the first one's id and a message. */
	public Map<String, Object> save(boolean isDraft, AbstractMetadata... metas) {
		for (AbstractMetadata meta : metas) {
			if (meta.getModelType() == null) {
				meta.setModelType(modelType);
			}
			MetadataDao.store(meta);
		}
		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		result.put("id", metas[0].getId());
		result.put("message", ResManager.loadKDString("保存成功。", "MetadataWriter_0", "bos-metadata"));
		return result;
	}

	public List<AbstractDesignMeta> convertToDesignMeta(AbstractMetadata[] metas) {
		List<AbstractDesignMeta> list = new ArrayList<>();
		for (AbstractMetadata meta : metas) {
			list.add(MetadataDao.toDesignMeta(meta));
		}
		return list;
	}
}
