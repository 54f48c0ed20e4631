/*
 * Client-facing contract for reading configuration, either by a single key or by appkey, group and
 * name, and for watching it change. Each typed getter comes in a pair: one returns a wrapper type
 * and takes no default, and the other takes a default of the primitive type. Lists, maps and beans
 * can be converted to a given class. Listeners can be registered globally, for one key, or for an
 * appkey and group or a single name within them, optionally with an ExecutorService.
 */
package com.dianping.lion.client;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public interface ConfigManager {
	String get(String key);

	String get(String key, String defaultValue);

	Byte getByteValue(String key);

	byte getByteValue(String key, byte defaultValue);

	Short getShortValue(String key);

	short getShortValue(String key, short defaultValue);

	Integer getIntValue(String key);

	int getIntValue(String key, int defaultValue);

	Long getLongValue(String key);

	long getLongValue(String key, long defaultValue);

	Float getFloatValue(String key);

	float getFloatValue(String key, float defaultValue);

	Double getDoubleValue(String key);

	double getDoubleValue(String key, double defaultValue);

	Boolean getBooleanValue(String key);

	boolean getBooleanValue(String key, boolean defaultValue);

	List<String> getList(String key);

	<T> List<T> getList(String key, Class<T> clazz);

	<T> List<T> getList(String key, Class<T> clazz, List<T> defaultValue);

	Map<String, String> getMap(String key);

	<T> Map<String, T> getMap(String key, Class<T> clazz);

	<T> Map<String, T> getMap(String key, Class<T> clazz, Map<String, T> defaultValue);

	<T> T getBean(String key, Class<T> clazz);

	<T> T getBean(String key, Class<T> clazz, T defaultValue);

	/**
	 * The only key lookup that takes a ConfigContext, which lets a caller restrict sources or turn
	 * off caching and swimlane fallback.
	 */
	String get(String key, String defaultValue, ConfigContext context);

	void addConfigListener(ConfigListener listener);

	void addConfigListener(ConfigListener listener, ExecutorService executor);

	/**
	 * Each remove overload mirrors the scope of an add overload; the executor variants have no
	 * separate remove.
	 */
	void removeConfigListener(ConfigListener listener);

	void addConfigListener(String key, ConfigListener listener);

	void addConfigListener(String key, ConfigListener listener, ExecutorService executor);

	void removeConfigListener(String key, ConfigListener listener);

	String get(String appkey, String group, String name);

	/**
	 * Reads a whole group at once as a name-to-value map, whereas ConfigLoaderManager.getConfigs
	 * yields a list of ConfigValue or null.
	 */
	Map<String, String> getConfigs(String appkey, String group);

	void addConfigListener(String appkey, String group, ConfigListener listener);

	void removeConfigListener(String appkey, String group, ConfigListener listener);

	void addConfigListener(String appkey, String group, String name, ConfigListener listener);

	void removeConfigListener(String appkey, String group, String name, ConfigListener listener);

	void setProperties(Map<String, String> properties);

	Set<String> getConfigNames(); // 获取所有配置key

}
