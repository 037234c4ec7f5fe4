/*
 * Host stand-in: turns a design map into metadata beans.
 */
package kd.bos.metadata.dao.converter;

import java.util.Map;
import kd.bos.metadata.AbstractMetadata;

public interface IMetadataConverter {
	AbstractMetadata convertTo(Map<String, Object> content);
}
