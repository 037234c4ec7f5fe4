/*
 * Host stand-in: the licence service. There is no licence server here, so every check refuses.
 */
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public final class LicenseServiceHelper {
	private LicenseServiceHelper() {
	}

	public static LicenseCheckResult checkUserInGroup(Long userId, Long groupId) {
		return new LicenseCheckResult(Boolean.FALSE, "user " + userId + " has no licence of group " + groupId);
	}
}
