/*
 * Host stand-in: the answer of a licence check, whether the user has the licence and why not.
 */
package kd.bos.license.api;

public class LicenseCheckResult {
	private final Boolean hasLicense;
	private final String msg;

	public LicenseCheckResult(Boolean hasLicense, String msg) {
		this.hasLicense = hasLicense;
		this.msg = msg;
	}

	public Boolean getHasLicense() {
		return hasLicense;
	}

	public String getMsg() {
		return msg;
	}
}
