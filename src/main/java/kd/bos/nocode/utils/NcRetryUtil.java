package kd.bos.nocode.utils;

import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Calls a supplier until its result is accepted, at most maxTimes times, waiting a little longer
 * before each new try. The last result is returned whether or not it was accepted.
 */
public class NcRetryUtil {

    private static final long WAIT_MILLIS = 100L;

    private NcRetryUtil() {
    }

    public static <T> T withRetry(Supplier<T> supplier, int maxTimes, Predicate<T> accepted) {
        T result = supplier.get();
        for (int i = 1; i < maxTimes && !accepted.test(result); i++) {
            try {
                Thread.sleep(WAIT_MILLIS * i);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return result;
            }
            result = supplier.get();
        }
        return result;
    }
}
