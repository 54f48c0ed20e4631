/*
 * Builds every typed read of ConfigManager on the two doGet lookups a subclass supplies. The get
 * overloads forward to doGet with null for an absent default or context, the boxed getters convert
 * the raw string with the wrapper's valueOf and return null when it is absent, and the primitive
 * getters swap that null for the caller's default. Lists, maps and beans are read as JSON with one
 * shared Jackson ObjectMapper, and any parse failure becomes a LionException naming the key and
 * the value.
 */
package com.dianping.lion.client;

import com.dianping.lion.client.log.Logger;
import com.dianping.lion.client.log.LoggerFactory;
import com.dianping.lion.client.util.StringUtils;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The typed getters, lists, maps and beans of ConfigManager over the two lookups a subclass
 * provides; parsing follows ConfigRepository.
 */
public abstract class AbstractConfigManager implements ConfigManager {

	/**
	 * getClass() names the logger after the concrete subclass, not this abstract class.
	 */
	protected Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * One mapper serves every list, map and bean read instead of a new one per call.
	 */
	protected ObjectMapper objectMapper = new ObjectMapper();

	/**
	 * Key lookup; the get overloads below pass null for defaultValue and context when the caller
	 * gives none.
	 */
	protected abstract String doGet(String key, String defaultValue, ConfigContext context);

	/**
	 * Grouped lookup by appkey, group and name; the get overload below always passes a null
	 * context.
	 */
	protected abstract String doGet(String appkey, String group, String name, ConfigContext context);

	@Override
	public String get(String key) {
		return doGet(key, null, null);
	}

	@Override
	public String get(String key, String defaultValue) {
		return doGet(key, defaultValue, null);
	}

	@Override
	public String get(String key, String defaultValue, ConfigContext context) {
		return doGet(key, defaultValue, context);
	}

	@Override
	public String get(String appkey, String group, String name) {
		return doGet(appkey, group, name, null);
	}

	@Override
	public Byte getByteValue(String key) {
		String value = get(key);
		// Only a missing value maps to null; text that does not parse, such as "300" or "abc",
		// makes Byte.valueOf throw NumberFormatException.
		return value == null ? null : Byte.valueOf(value);
	}

	@Override
	public byte getByteValue(String key, byte defaultValue) {
		Byte value = getByteValue(key);
		// Unboxing happens only when value is non-null, so a missing key returns defaultValue
		// without a NullPointerException.
		return value == null ? defaultValue : value;
	}

	@Override
	public Short getShortValue(String key) {
		String value = get(key);
		return value == null ? null : Short.valueOf(value);
	}

	@Override
	public short getShortValue(String key, short defaultValue) {
		Short value = getShortValue(key);
		return value == null ? defaultValue : value;
	}

	@Override
	public Integer getIntValue(String key) {
		String value = get(key);
		return value == null ? null : Integer.valueOf(value);
	}

	@Override
	public int getIntValue(String key, int defaultValue) {
		Integer value = getIntValue(key);
		return value == null ? defaultValue : value;
	}

	@Override
	public Long getLongValue(String key) {
		String value = get(key);
		return value == null ? null : Long.valueOf(value);
	}

	@Override
	public long getLongValue(String key, long defaultValue) {
		Long value = getLongValue(key);
		return value == null ? defaultValue : value;
	}

	@Override
	public Float getFloatValue(String key) {
		String value = get(key);
		return value == null ? null : Float.valueOf(value);
	}

	@Override
	public float getFloatValue(String key, float defaultValue) {
		Float value = getFloatValue(key);
		return value == null ? defaultValue : value;
	}

	@Override
	public Double getDoubleValue(String key) {
		String value = get(key);
		return value == null ? null : Double.valueOf(value);
	}

	@Override
	public double getDoubleValue(String key, double defaultValue) {
		Double value = getDoubleValue(key);
		return value == null ? defaultValue : value;
	}

	@Override
	public Boolean getBooleanValue(String key) {
		String value = get(key);
		// Boolean.valueOf never throws: only "true" in any case gives true, so "yes" or "1" read
		// as false rather than falling back to a default.
		return value == null ? null : Boolean.valueOf(value);
	}

	@Override
	public boolean getBooleanValue(String key, boolean defaultValue) {
		Boolean value = getBooleanValue(key);
		return value == null ? defaultValue : value;
	}

	@Override
	public List<String> getList(String key) {
		return getList(key, String.class);
	}

	@Override
	public <T> List<T> getList(String key, Class<T> clazz) {
		return getList(key, clazz, Collections.<T>emptyList());
	}

	@Override
	public <T> List<T> getList(String key, Class<T> clazz, List<T> defaultValue) {
		String value = get(key);
		// A blank value returns defaultValue just as a missing one does, so an empty setting never
		// reaches the parser.
		if (value == null || StringUtils.isBlank(value)) {
			return defaultValue;
		}
		// Builds the type List<clazz>, so "[1,2]" with Integer.class becomes a list of two
		// Integers; elements that Jackson cannot convert make parse throw.
		return parse(key, value, objectMapper.getTypeFactory().constructParametricType(List.class, clazz));
	}

	@Override
	public Map<String, String> getMap(String key) {
		return getMap(key, String.class);
	}

	@Override
	public <T> Map<String, T> getMap(String key, Class<T> clazz) {
		return getMap(key, clazz, Collections.<String, T>emptyMap());
	}

	@Override
	public <T> Map<String, T> getMap(String key, Class<T> clazz, Map<String, T> defaultValue) {
		String value = get(key);
		if (value == null || StringUtils.isBlank(value)) {
			return defaultValue;
		}
		// Keys are always String; with Integer.class, {"a":1} becomes a map of a to 1.
		return parse(key, value, objectMapper.getTypeFactory().constructParametricType(Map.class, String.class, clazz));
	}

	@Override
	public <T> T getBean(String key, Class<T> clazz) {
		return getBean(key, clazz, null);
	}

	@Override
	public <T> T getBean(String key, Class<T> clazz, T defaultValue) {
		String value = get(key);
		// Unlike lists and maps, only null falls back here; a blank value is still handed to
		// Jackson.
		if (value == null) {
			return defaultValue;
		}
		return parse(key, value, objectMapper.getTypeFactory().constructType(clazz));
	}

	private <T> T parse(String key, String value, JavaType type) {
		try {
			return objectMapper.readValue(value, type);
		} catch (Throwable t) {
			// Throwable is caught, so errors as well as exceptions from Jackson surface as one
			// unchecked LionException carrying the value, the key and the cause's message.
			throw new LionException(String.format("failed to parse value: %s of key: %s, error: %s", value, key, t.getMessage()));
		}
	}
}
