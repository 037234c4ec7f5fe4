/*
 * Host stand-in: saves metadata into the stand-in metadata store (MetadataDao), refusing a non-draft save of
 * metadata with level-2 build errors, and describes metadata as stored design records.
 */
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.exception.ErrorInfo;

public class MetadataWriter {
	private final String modelType;

	public MetadataWriter(String modelType) {
		this.modelType = modelType;
	}

	public String getModelType() {
		return modelType;
	}

	/**
	 * Stores each metadata (a draft the same way); the result has success, the first one's id and a message.
	 * A non-draft save of metadata carrying level-2 build errors stores nothing and answers those errors.
	 */
	public Map<String, Object> save(boolean isDraft, AbstractMetadata... metas) {
		Map<String, Object> result = new HashMap<>();
		List<ErrorInfo> errors = new ArrayList<>();
		for (AbstractMetadata meta : metas) {
			meta.getBuildErrors().stream().filter(e -> e.getLevel() == 2).forEach(errors::add);
		}
		if (!isDraft && !errors.isEmpty()) {
			result.put("success", false);
			result.put("errors", errors);
			return result;
		}
		for (AbstractMetadata meta : metas) {
			if (meta.getModelType() == null) {
				meta.setModelType(modelType);
			}
			MetadataDao.store(meta);
		}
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
