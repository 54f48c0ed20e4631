/*
 * Sets up one shared log4j2 logger context when the class loads. It first sets the app name and a
 * log root directory as system properties, with a fixed default when lion.log.dir is blank. It
 * then starts its own context from a log4j2-lion.xml resource beside this class, and falls back to
 * the default log4j2 context if that resource is missing or fails to start. getLogger hands out
 * named loggers from whichever context was chosen.
 */
package com.dianping.lion.client.log;

import com.dianping.lion.Environment;
import com.dianping.lion.client.util.StringUtils;

import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.spi.LoggerContext;

@Deprecated
public class LoggerLoader {
	
	private final static String LOG_ROOT_KEY = "lion.log.dir";
	private final static String LOG_ROOT_DEFAULT = "/data/applogs/lion";

	private static LoggerContext context = null;
	public static String LOG_ROOT;

	static {
		init();
	}

	public synchronized static void init() {
		String appName = Environment.getAppName();
		System.setProperty("app.name", appName == null ? "" : appName);
		if (StringUtils.isBlank(System.getProperty(LOG_ROOT_KEY))) {
			System.setProperty(LOG_ROOT_KEY, LOG_ROOT_DEFAULT);
		}
		LOG_ROOT = System.getProperty(LOG_ROOT_KEY);

		// A relative resource name resolves against this class's package, so the XML must sit in
		// the same package path.
		URL url = LoggerLoader.class.getResource("log4j2-lion.xml");
		LoggerContext ctx = null;
		if (url == null) {
			ctx = LogManager.getContext(false);
		} else {
			try {
				ctx = new org.apache.logging.log4j.core.LoggerContext("Lion", null, url.toURI());
				((org.apache.logging.log4j.core.LoggerContext)ctx).start();
				System.out.println("initialized lion log to " + LOG_ROOT);
			} catch (Exception e) {
				System.err.println("failed to initialize log4j2...");
				e.printStackTrace(System.err);
				ctx = LogManager.getContext(false);
			}
		}
		LoggerLoader.context = ctx;
	}

	public static org.apache.logging.log4j.Logger getLogger(Class<?> clazz) {
		return getLogger(clazz.getName());
	}

	public static org.apache.logging.log4j.Logger getLogger(String name) {
		// Runs init again only if the context is still null; init is synchronized, so callers that
		// race here run it one at a time.
		if (context == null) {
			init();
		}
		return context.getLogger(name);
	}

	public static LoggerContext getLoggerContext() {
		return context;
	}
}
