/*
 * Host stand-in: the host's logger interface.
 */
package kd.bos.logging;

public interface Log {
	void debug(String msg);

	void debug(String msg, Object... args);

	void info(String msg);

	void info(String msg, Throwable t);

	void warn(String msg);

	void warn(String msg, Throwable t);

	void warn(Throwable t);

	void error(String msg);

	void error(String msg, Throwable t);

	void error(Throwable t);
}
