/*
 * Host stand-in: the host's settings, read in one place from Java system properties with defaults.
 * Everything runs on this machine (localhost).
 */
package kd.bos.standin;

public final class Settings {
	private Settings() {
	}

	private static String get(String key, String def) {
		return System.getProperty(key, def);
	}

	public static String dbUrl() {
		return get("nocode.db.url", "jdbc:h2:file:./data/nocode;MODE=MSSQLServer;AUTO_SERVER=TRUE;DB_CLOSE_DELAY=-1");
	}

	public static int httpPort() {
		return Integer.parseInt(get("nocode.http.port", "8080"));
	}

	public static String domainUrl() {
		return get("nocode.domain.url", "http://localhost:" + httpPort() + "/ierp");
	}

	public static String fileRoot() {
		return get("nocode.file.root", "./data/files");
	}

	public static String userId() {
		return get("nocode.user.id", "100001");
	}

	public static String accountId() {
		return get("nocode.account", "nocode");
	}

	public static String lang() {
		return get("nocode.lang", "zh_CN");
	}
}
