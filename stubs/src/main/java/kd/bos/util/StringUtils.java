/*
 * Host stand-in: the host's other string helpers.
 */
package kd.bos.util;

public final class StringUtils {
	private StringUtils() {
	}

	public static boolean isNotEmpty(String s) {
		return s != null && !s.isEmpty();
	}
}
