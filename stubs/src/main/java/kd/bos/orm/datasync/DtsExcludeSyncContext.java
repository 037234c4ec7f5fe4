/*
 * Host stand-in: a scope in which data changes are not sent to data synchronisation; the stand-in
 * synchronises nothing, so the scope only marks the thread.
 */
package kd.bos.orm.datasync;

public final class DtsExcludeSyncContext implements AutoCloseable {
	private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

	private DtsExcludeSyncContext() {
		DEPTH.set(DEPTH.get() + 1);
	}

	public static DtsExcludeSyncContext create() {
		return new DtsExcludeSyncContext();
	}

	public static boolean isExcluded() {
		return DEPTH.get() > 0;
	}

	@Override
	public void close() {
		DEPTH.set(DEPTH.get() - 1);
	}
}
