/*
 * Host stand-in: checks a link address: an absolute http(s) URL with a host, or a path on this site.
 */
package kd.bos.form.control;

import java.net.URI;
import java.net.URISyntaxException;

public final class UrlUtil {
	private UrlUtil() {
	}

	public static boolean checkUrl(String url) {
		if (url == null || url.trim().isEmpty()) {
			return false;
		}
		try {
			URI uri = new URI(url.trim());
			if (uri.getScheme() == null) {
				return url.trim().startsWith("/");
			}
			return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
					&& uri.getHost() != null;
		} catch (URISyntaxException e) {
			return false;
		}
	}
}
