/*
 * Host stand-in: hands out loggers that write through java.util.logging.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogFactory {
	private LogFactory() {
	}

	public static Log getLog(Class<?> type) {
		final Logger logger = Logger.getLogger(type.getName());
		return new Log() {
			public void debug(String msg) {
				logger.fine(msg);
			}

			public void debug(String msg, Object... args) {
				if (logger.isLoggable(Level.FINE)) {
					String text = msg;
					for (Object arg : args) {
						if (arg instanceof Throwable) {
							logger.log(Level.FINE, text, (Throwable) arg);
							return;
						}
						text = text.replaceFirst("\\{\\}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
					}
					logger.fine(text);
				}
			}

			public void info(String msg) {
				logger.info(msg);
			}

			public void info(String msg, Throwable t) {
				logger.log(Level.INFO, msg, t);
			}

			public void warn(String msg) {
				logger.warning(msg);
			}

			public void warn(String msg, Throwable t) {
				logger.log(Level.WARNING, msg, t);
			}

			public void warn(Throwable t) {
				logger.log(Level.WARNING, String.valueOf(t), t);
			}

			public void error(String msg) {
				logger.severe(msg);
			}

			public void error(String msg, Throwable t) {
				logger.log(Level.SEVERE, msg, t);
			}

			public void error(Throwable t) {
				logger.log(Level.SEVERE, String.valueOf(t), t);
			}
		};
	}
}
