/*
 * Host stand-in: JSON serialization through fastjson.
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
		return (T) JSON.parseObject(json, type);
	}

	@SuppressWarnings("unchecked")
	public static <T> List<T> fromJsonStringToList(String json, Class<?> type) {
		return (List<T>) JSON.parseArray(json, type);
	}
}
