/*
 * Host stand-in: a trace span of the entity runtime. Tags go to the debug log; an exception handed to
 * throwException is logged and kept by EntityTracer (the form goes on).
 */
package kd.bos.dataentity.trace;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EntityTraceSpan implements AutoCloseable {
    private static final Log LOG = LogFactory.getLog(EntityTraceSpan.class);
    private final String name;

    EntityTraceSpan(String type, String method) {
        this.name = type + "." + method;
    }

    public void addTag(String key, String value) {
        LOG.debug(name + " " + key + value);
    }

    public void addLocaleTag(String key, Object value) {
        LOG.debug(name + " " + key + value);
    }

    public void throwException(Throwable e) {
        LOG.error(name + " failed: " + e, e);
        EntityTracer.ERRORS.get().add(name + ": " + e);
    }

    @Override
    public void close() {
    }
}
