package com.dianping.cat;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the CAT monitoring client: the two members the project calls, written to the
 * JDK log instead of a monitoring server.
 */
public class Cat {

	private static final Logger LOGGER = Logger.getLogger("cat");

	public static void logEvent(String type, String name) {
		LOGGER.fine(type + " " + name);
	}

	public static void logError(String message, Throwable cause) {
		LOGGER.log(Level.WARNING, message, cause);
	}
}
