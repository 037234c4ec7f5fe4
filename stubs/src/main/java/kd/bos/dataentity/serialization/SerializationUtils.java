/*
 * Host stand-in: JSON serialization through fastjson. fromJsonString reads through Jackson, so untyped values
 * come back as the host's plain ArrayList / LinkedHashMap / Integer (OcrResultParser casts to them).
 */
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import java.util.List;

public final class SerializationUtils {
	private SerializationUtils() {
	}

	public static String toJsonString(Object obj) {
		return JSON.toJSONString(obj, SerializerFeature.DisableCircularReferenceDetect);
	}

	@SuppressWarnings("unchecked")
	public static <T> T fromJsonString(String json, Class<?> type) {
		try {
			return (T) new com.fasterxml.jackson.databind.ObjectMapper().configure(
					com.fasterxml.jackson.databind.DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).readValue(json, type);
		} catch (java.io.IOException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> List<T> fromJsonStringToList(String json, Class<?> type) {
		return (List<T>) JSON.parseArray(json, type);
	}
}
