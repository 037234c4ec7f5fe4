package kd.bos.nocode.restapi.common.util;

import java.util.Collection;
import java.util.Map;

/**
 * Collection helpers of the REST API.
 */
public final class CollectionUtil {
	private CollectionUtil() {
	}

	public static boolean isEmpty(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}

	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}
}
