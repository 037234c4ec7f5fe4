/*
 * Host stand-in: the operations an entity offers, each a map with at least its "key" (save, delete, ...).
 */
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Operations {
	private final List<Map<String, Object>> operations = new ArrayList<>();

	public List<Map<String, Object>> getOperations() {
		return operations;
	}

	/** The operation with this key, or null. */
	public Map<String, Object> getOperation(String key) {
		for (Map<String, Object> op : operations) {
			if (key != null && key.equals(op.get("key"))) {
				return op;
			}
		}
		return null;
	}
}
