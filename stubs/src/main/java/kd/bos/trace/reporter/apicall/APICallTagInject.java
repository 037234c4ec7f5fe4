/*
 * Host stand-in: writes the HTTP call tags (caller and local address, protocol, uri, target app) into a span's tag map.
 */
package kd.bos.trace.reporter.apicall;

import java.util.Map;

public final class APICallTagInject {
	private APICallTagInject() {
	}

	public static void setHttpTag(Map<String, String> span, String remoteAddr, String localIp, String protocol,
			String uri, String destAppId) {
		span.put("remote", remoteAddr);
		span.put("local", localIp);
		span.put("protocol", protocol);
		span.put("uri", uri);
		if (destAppId != null) {
			span.put("destAppId", destAppId);
		}
	}
}
