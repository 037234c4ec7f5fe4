/*
 * Host stand-in: writes the caller topology tags (client type, target app) into a span's tag map.
 */
package kd.bos.trace.reporter.topology;

import java.util.Map;

public final class TopologyTagInject {
	private TopologyTagInject() {
	}

	/** The client type as tagged: the context's client, "web" when unknown. */
	public static String getClient(String client) {
		return client == null || client.isEmpty() ? "web" : client;
	}

	public static void setWebTag(Map<String, String> span, String client, String destAppId) {
		span.put("client", client);
		if (destAppId != null) {
			span.put("destAppId", destAppId);
		}
	}
}
