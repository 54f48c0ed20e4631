/*
 * Wraps the log4j2 logger that LoggerLoader returns for a class in a small adapter, so client code
 * depends only on its own Logger interface. Each getLogger call creates a new adapter, and every
 * adapter method forwards straight to the matching log4j2 call with no formatting or filtering of
 * its own.
 */
package com.dianping.lion.client.log;

/**
 * Hands out the client's own Logger, backed by the log4j2 context of LoggerLoader.
 */
public class LoggerFactory {

	public static Logger getLogger(Class<?> clazz) {
		return new Log4j2Logger(LoggerLoader.getLogger(clazz));
	}

	private static class Log4j2Logger implements Logger {

		private final org.apache.logging.log4j.Logger logger;

		Log4j2Logger(org.apache.logging.log4j.Logger logger) {
			this.logger = logger;
		}

		@Override
		public boolean isDebugEnabled() {
			return logger.isDebugEnabled();
		}

		@Override
		public void debug(String message) {
			logger.debug(message);
		}

		@Override
		public void info(String message) {
			logger.info(message);
		}

		@Override
		public void info(String message, Object... params) {
			// The params go to log4j2 unchanged, and log4j2 fills the "{}" placeholders in
			// message.
			logger.info(message, params);
		}

		@Override
		public void warn(String message, Object... params) {
			logger.warn(message, params);
		}

		@Override
		public void warn(String message) {
			logger.warn(message);
		}

		@Override
		public void warn(String message, Throwable exception) {
			logger.warn(message, exception);
		}

		@Override
		public void error(String message) {
			logger.error(message);
		}

		@Override
		public void error(String message, Throwable exception) {
			logger.error(message, exception);
		}
	}
}
