/*
 * Host stand-in: file and path helpers. cleanString drops control characters (CR/LF and the like) that could
 * split a header or a path.
 */
package kd.bos.util;

public final class FileUtils {
	private FileUtils() {
	}

	public static String cleanString(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			if (!Character.isISOControl(c)) {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
