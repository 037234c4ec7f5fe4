/*
 * Host stand-in: creates trace spans; keeps the errors reported on this thread so a caller can show them.
 */
package kd.bos.dataentity.trace;

import java.util.ArrayList;
import java.util.List;

public final class EntityTracer {
    static final ThreadLocal<List<String>> ERRORS = ThreadLocal.withInitial(ArrayList::new);

    private EntityTracer() {
    }

    public static EntityTraceSpan create(String type, String method) {
        return new EntityTraceSpan(type, method);
    }

    /** The errors reported since the last call, then forgotten. */
    public static List<String> takeErrors() {
        List<String> list = new ArrayList<>(ERRORS.get());
        ERRORS.get().clear();
        return list;
    }
}
