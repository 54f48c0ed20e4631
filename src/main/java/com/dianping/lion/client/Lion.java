/*
 * Calls ConfigManagerFactory.getConfigManager() on every read, so each call uses whatever manager
 * the factory returns at that moment and keeps no cache of its own.
 */
package com.dianping.lion.client;

/**
 * Static reads through the default ConfigManager.
 */
public class Lion {

	public static String get(String key) {
		return ConfigManagerFactory.getConfigManager().get(key);
	}

	public static String get(String key, String defaultValue) {
		return ConfigManagerFactory.getConfigManager().get(key, defaultValue);
	}

	public static boolean getBooleanValue(String key, boolean defaultValue) {
		return ConfigManagerFactory.getConfigManager().getBooleanValue(key, defaultValue);
	}
}
