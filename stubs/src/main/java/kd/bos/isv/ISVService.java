/*
 * Host stand-in: the current developer (ISV) of the environment; the stand-in has no ISV configured, so its
 * id is empty and callers use their own default.
 */
package kd.bos.isv;

public final class ISVService {
	private ISVService() {
	}

	public static ISVInfo getISVInfo() {
		return new ISVInfo("");
	}

	public static class ISVInfo {
		private final String id;

		public ISVInfo(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}
}
