/*
 * Host stand-in: turns a metadata bean into its design map through the stand-in mapper, with the binder's options.
 */
package kd.bos.metadata.dao;

import java.util.Map;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.standin.MetaMapper;

public class MetadataSerializer {
	private final String modelType;
	private final DomainModelBinder binder = new DomainModelBinder();

	public MetadataSerializer(String modelType) {
		this.modelType = modelType;
	}

	public String getModelType() {
		return modelType;
	}

	public DomainModelBinder getBinder() {
		return binder;
	}

	public Map<String, Object> serializeToMap(AbstractMetadata metadata) {
		return MetaMapper.toMap(metadata, binder.getLCId(), binder.isSerializeDefaultValue(), binder.isWriteInheritFlag());
	}
}
