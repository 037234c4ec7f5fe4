/*
 * Host stand-in: the host's string helpers, handed to commons-lang3.
 */
package kd.bos.dataentity.utils;

public final class StringUtils {
	private StringUtils() {
	}

	public static boolean isBlank(Object s) {
		return s == null || org.apache.commons.lang3.StringUtils.isBlank(s.toString());
	}

	public static boolean isNotBlank(Object s) {
		return !isBlank(s);
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static boolean equals(String a, String b) {
		return org.apache.commons.lang3.StringUtils.equals(a, b);
	}

	public static boolean equalsIgnoreCase(String a, String b) {
		return org.apache.commons.lang3.StringUtils.equalsIgnoreCase(a, b);
	}

	public static boolean endsWithIgnoreCase(String s, String suffix) {
		return org.apache.commons.lang3.StringUtils.endsWithIgnoreCase(s, suffix);
	}

	public static boolean containsIgnoreCase(String s, String part) {
		return org.apache.commons.lang3.StringUtils.containsIgnoreCase(s, part);
	}

	public static boolean startsWithAny(String s, String... prefixes) {
		return org.apache.commons.lang3.StringUtils.startsWithAny(s, prefixes);
	}
}
