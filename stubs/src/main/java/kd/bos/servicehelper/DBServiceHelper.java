/*
 * Host stand-in: id generation. Long ids grow from the current time (microsecond scale), unique per JVM;
 * string ids are the same numbers in base 36.
 */
package kd.bos.servicehelper;

import java.util.concurrent.atomic.AtomicLong;

public final class DBServiceHelper {
    private static final AtomicLong LAST = new AtomicLong();

    private DBServiceHelper() {
    }

    public static long genGlobalLongId() {
        long now = System.currentTimeMillis() * 1000;
        return LAST.updateAndGet(last -> Math.max(last + 1, now));
    }

    public static String genStringId() {
        return Long.toString(genGlobalLongId(), 36).toUpperCase();
    }
}
