/*
 * Host stand-in: resource strings. Returns the given text, formatted with its arguments.
 */
package kd.bos.dataentity.resource;

public final class ResManager {
	private ResManager() {
	}

	public static String loadKDString(String text, String resourceId, String project, Object... args) {
		if (args == null || args.length == 0) {
			return text;
		}
		return String.format(text, args);
	}
}
