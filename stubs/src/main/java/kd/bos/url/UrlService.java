/*
 * Host stand-in: the platform's URLs. The domain context URL comes from Settings.domainUrl() (localhost by default).
 */
package kd.bos.url;

import kd.bos.standin.Settings;

public final class UrlService {
	private UrlService() {
	}

	public static String getDomainContextUrl() {
		return Settings.domainUrl();
	}
}
