/*
 * Host stand-in: the session manager's CSRF tokens, one random token per global session id, kept in memory.
 */
package kd.bos.session;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class SessionManager {
	private static final Map<String, String> CSRF_TOKENS = new ConcurrentHashMap<>();

	private SessionManager() {
	}

	public static String getCSRFTokenValue(String globalSessionId) {
		return globalSessionId == null ? null
				: CSRF_TOKENS.computeIfAbsent(globalSessionId, id -> UUID.randomUUID().toString().replace("-", ""));
	}
}
