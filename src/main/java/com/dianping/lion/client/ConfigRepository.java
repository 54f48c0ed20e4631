/*
 * Gives typed read access to a single appkey/group namespace of the default ConfigManager. Each
 * getter fetches the raw string through configManager.get and converts it. Numbers and booleans
 * are converted with the wrapper valueOf methods, while lists, maps and beans are parsed as JSON
 * with Jackson, and any parse failure is wrapped in a LionException. The listener and bulk-read
 * methods pass this repository's appkey and group through to the manager.
 */
package com.dianping.lion.client;

import com.dianping.lion.client.util.StringUtils;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigRepository {

	/**
	 * The factory caches by settings, so every repository created this way shares one manager
	 * instance.
	 */
	private ConfigManager configManager = ConfigManagerFactory.getConfigManager();
	private String appkey;
	private String group;

	/**
	 * The field is protected, so a subclass can replace the mapper used by getList, getMap and
	 * getBean.
	 */
	protected ObjectMapper objectMapper = new ObjectMapper();

	public ConfigRepository(String appkey, String group) {
		this.appkey = appkey;
		this.group = group;
	}

	public String get(String name) {
		return configManager.get(appkey, group, name);
	}

	public String get(String name, String defaultValue) {
		String value = configManager.get(appkey, group, name);
		return value == null ? defaultValue : value;
	}

	public Byte getByteValue(String name) {
		return getByteValue(name, null);
	}

	public Byte getByteValue(String name, Byte defaultValue) {
		String value = configManager.get(appkey, group, name);
		// Only a missing value falls back to the default. Text that does not parse, such as "300"
		// for a byte, throws NumberFormatException, which is not caught.
		return value == null ? defaultValue : Byte.valueOf(value);
	}

	public Short getShortValue(String name) {
		return getShortValue(name, null);
	}

	public Short getShortValue(String name, Short defaultValue) {
		String value = configManager.get(appkey, group, name);
		return value == null ? defaultValue : Short.valueOf(value);
	}

	public Integer getIntValue(String name) {
		return getIntValue(name, null);
	}

	public Integer getIntValue(String name, Integer defaultValue) {
		String value = configManager.get(appkey, group, name);
		return value == null ? defaultValue : Integer.valueOf(value);
	}

	public Long getLongValue(String name) {
		return getLongValue(name, null);
	}

	public Long getLongValue(String name, Long defaultValue) {
		String value = configManager.get(appkey, group, name);
		return value == null ? defaultValue : Long.valueOf(value);
	}

	public Float getFloatValue(String name) {
		return getFloatValue(name, null);
	}

	public Float getFloatValue(String name, Float defaultValue) {
		String value = configManager.get(appkey, group, name);
		return value == null ? defaultValue : Float.valueOf(value);
	}

	public Double getDoubleValue(String name) {
		return getDoubleValue(name, null);
	}

	public Double getDoubleValue(String name, Double defaultValue) {
		String value = configManager.get(appkey, group, name);
		return value == null ? defaultValue : Double.valueOf(value);
	}

	public Boolean getBooleanValue(String name) {
		return getBooleanValue(name, null);
	}

	public Boolean getBooleanValue(String name, Boolean defaultValue) {
		String value = configManager.get(appkey, group, name);
		// Boolean.valueOf gives true only for "true" in any letter case, so any other non-null
		// text returns false rather than the default.
		return value == null ? defaultValue : Boolean.valueOf(value);
	}

	public List<String> getList(String name) {
		return getList(name, String.class);
	}

	public <T> List<T> getList(String name, Class<T> clazz) {
		// The fallback here is an immutable empty list.
		return getList(name, clazz, Collections.<T>emptyList());
	}

	public <T> List<T> getList(String name, Class<T> clazz, List<T> defaultValue) {
		String value = get(name);
		// For lists and maps, blank text counts as missing and returns the default.
		if (value == null || StringUtils.isBlank(value)) {
			return defaultValue;
		}

		try {
			// For example, "[1,2]" read with Integer.class gives a List<Integer> holding 1 and 2.
			JavaType type = objectMapper.getTypeFactory().constructParametricType(List.class, clazz);
			return objectMapper.readValue(value, type);
		} catch (Throwable t) {
			throw new LionException(String.format("failed to parse value: %s of key: %s, error: %s", value, name, t.getMessage()));
		}

	}

	public Map<String, String> getMap(String name) {
		return getMap(name, String.class);
	}

	public <T> Map<String, T> getMap(String name, Class<T> clazz) {
		return getMap(name, clazz, Collections.<String, T>emptyMap());
	}

	public <T> Map<String, T> getMap(String name, Class<T> clazz, Map<String, T> defaultValue) {
		String value = get(name);
		if (value == null || StringUtils.isBlank(value)) {
			return defaultValue;
		}

		try {
			// Keys are always read as strings, so {"a":1} read with Integer.class maps "a" to 1.
			JavaType type = objectMapper.getTypeFactory().constructParametricType(Map.class, String.class, clazz);
			return objectMapper.readValue(value, type);
		} catch (Throwable t) {
			throw new LionException(String.format("failed to parse value: %s of key: %s, error: %s", value, name, t.getMessage()));
		}
	}

	public <T> T getBean(String name, Class<T> clazz) {
		return getBean(name, clazz, null);
	}

	public <T> T getBean(String name, Class<T> clazz, T defaultValue) {
		String value = get(name);
		// Only null falls back to the default here; blank text is passed on to the parser.
		if (value == null) {
			return defaultValue;
		}

		try {
			return objectMapper.readValue(value, clazz);
		} catch (Throwable t) {
			throw new LionException(String.format("failed to parse value: %s of key: %s, error: %s", value, name, t.getMessage()));
		}
	}

	public void addConfigListener(ConfigListener configListener) {
		configManager.addConfigListener(appkey, group, configListener);
	}

	public void removeConfigListener(ConfigListener configListener) {
		configManager.removeConfigListener(appkey, group, configListener);
	}

	public void addConfigListener(String name, ConfigListener configListener) {
		configManager.addConfigListener(appkey, group, name, configListener);
	}

	public void removeConfigListener(String name, ConfigListener configListener) {
		configManager.removeConfigListener(appkey, group, name, configListener);
	}

	public Map<String, String> getConfigs() {
		return configManager.getConfigs(appkey, group);
	}

	public Set<String> getConfigNames() {
		// When the manager returns configs, the result is that map's keySet view; otherwise it is
		// an immutable empty set.
		Map<String, String> configs = configManager.getConfigs(appkey, group);
		if (configs == null) {
			return Collections.emptySet();
		}
		return configs.keySet();
	}

	public String getAppkey() {
		return appkey;
	}

	public String getGroup() {
		return group;
	}

}
