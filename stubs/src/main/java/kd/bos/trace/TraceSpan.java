/*
 * Host stand-in: a trace span. It keeps the tags set on it and, when closed, logs its name, tags and duration.
 */
package kd.bos.trace;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TraceSpan implements AutoCloseable {
	private static final Log LOG = LogFactory.getLog(TraceSpan.class);
	private final String type;
	private final String name;
	private final long start = System.currentTimeMillis();
	private final Map<String, String> tags = new LinkedHashMap<>();

	TraceSpan(String type, String name) {
		this.type = type;
		this.name = name;
	}

	/** The tags of this span; the tag helpers write into it. */
	public Map<String, String> getInnerSpan() {
		return tags;
	}

	@Override
	public void close() {
		LOG.debug("trace " + type + " " + name + " " + tags + " " + (System.currentTimeMillis() - start) + "ms");
	}
}
