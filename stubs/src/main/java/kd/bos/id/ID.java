/*
 * Host stand-in: the id generator. Ids grow with time: milliseconds since 2020 shifted left 12 bits plus a
 * per-millisecond sequence, so ids from one JVM are unique and ordered.
 */
package kd.bos.id;

public final class ID {
	private static final long EPOCH = 1577836800000L;
	private static long lastMillis;
	private static long sequence;

	private ID() {
	}

	public static synchronized long genLongId() {
		long now = System.currentTimeMillis();
		if (now <= lastMillis) {
			sequence++;
			if (sequence > 0xFFF) {
				lastMillis++;
				sequence = 0;
			}
		} else {
			lastMillis = now;
			sequence = 0;
		}
		return ((lastMillis - EPOCH) << 12) | sequence;
	}
}
