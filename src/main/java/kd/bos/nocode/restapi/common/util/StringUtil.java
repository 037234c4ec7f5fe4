package kd.bos.nocode.restapi.common.util;

/**
 * String helpers of the REST API.
 */
public final class StringUtil {
	private StringUtil() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/**
	 * Drops the characters that would let a value leave the script string or tag it is written into.
	 */
	public static String cleanXSSContent(String s) {
		if (s == null) {
			return null;
		}
		return s.replaceAll("[<>\"'`\\\\;()\\r\\n]", "");
	}
}
