/*
 * Builds ConfigManager instances and caches them by their full set of settings. When the class
 * loads, loadLionProperties gathers default settings from several sources, and each Builder starts
 * from a copy of those defaults and then layers the caller's settings on top. The Builder itself
 * serves as the cache key, because equals compares the resulting property maps. Every
 * getConfigManager overload ends in the seven-argument version, so two calls whose settings come
 * out the same share one manager.
 */
package com.dianping.lion.client;

import com.dianping.lion.Environment;
import com.dianping.lion.client.log.Logger;
import com.dianping.lion.client.log.LoggerFactory;
import com.dianping.lion.client.meta.MetaConfigManager;
import com.dianping.lion.client.util.PropertiesUtils;
import com.dianping.lion.client.util.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigManagerFactory {

	private static final Logger logger = LoggerFactory.getLogger(ConfigManagerFactory.class);

	private static final String LION_PROPERTY_PREFIX = "lion.";

	/**
	 * Declared before the cache so that it is filled during class initialization, before any
	 * Builder copies it in its field initializer.
	 */
	private static Map<String, String> lionProperties = loadLionProperties();

	private static ConcurrentHashMap<Builder, ConfigManager> configManagerCache = new ConcurrentHashMap<Builder, ConfigManager>();

	public static ConfigManager getConfigManager() {
		// The empty propertiesPath is trimmed away by setProperty, so no propertiesPath entry is
		// added, and any default for that key stays in place.
		return getConfigManager("", false, MetaConfigManager.getInstance().getZookeeperAddress());
	}

	public static ConfigManager getConfigManager(String propertiesPath) {
		return getConfigManager(propertiesPath, false, MetaConfigManager.getInstance().getZookeeperAddress());
	}

	public static ConfigManager getConfigManager(String propertiesPath, boolean includeLocalProps) {
		return getConfigManager(propertiesPath, includeLocalProps, MetaConfigManager.getInstance().getZookeeperAddress());
	}

	public static ConfigManager getConfigManager(String propertiesPath, boolean includeLocalProps, String zookeeperAddress) {
		return getConfigManager(propertiesPath, includeLocalProps, zookeeperAddress, null, null);
	}

	public static ConfigManager getConfigManager(String propertiesPath, boolean includeLocalProps, String zookeeperAddress, String zookeeperAccount, String zookeeperPassword) {
		// These overloads pass no extra properties and set uploadStat to true.
		return getConfigManager(propertiesPath, includeLocalProps, zookeeperAddress, zookeeperAccount, zookeeperPassword, null, true);
	}

	public static ConfigManager getConfigManager(String propertiesPath, boolean includeLocalProps, String zookeeperAddress, String zookeeperAccount, String zookeeperPassword, Map<String, Object> properties, boolean uploadStat) {
		// A new Builder is made on every call and serves only as a lookup key unless no cached
		// manager matches it.
		ConfigManagerFactory.Builder builder = new ConfigManagerFactory.Builder()
				.propertiesPath(propertiesPath)
				.properties(properties)
				.includeLocalProps(includeLocalProps)
				.zookeeperAddress(zookeeperAddress)
				.zookeeperAccount(zookeeperAccount)
				.zookeeperPassword(zookeeperPassword)
				.uploadStat(uploadStat);
		// This lookup takes no lock, so repeat calls with the same settings return the cached
		// manager without synchronizing.
		ConfigManager configManager = configManagerCache.get(builder);
		if (null == configManager) {
			try {
				synchronized (ConfigManagerFactory.class) {
					// The lookup is repeated under the class lock, so concurrent callers with
					// equal settings build only one manager.
					configManager = configManagerCache.get(builder);
					if (null == configManager) {
						configManager = builder.build();
						configManagerCache.putIfAbsent(builder, configManager);
					}
				}
			} catch (Throwable t) {
				logger.error("Build ConfigManager Error!", t);
				// The error is logged and then rethrown, and nothing is cached, so a later call
				// with the same settings tries the build again.
				throw t;
			}
		}
		return configManager;
	}

	/**
	 * Managers built through a Builder from here are not cached; each call to build() creates a
	 * new ConfigManagerImpl.
	 */
	public static Builder builder() {
		return new ConfigManagerFactory.Builder();
	}

	/**
	 * The sources are applied in this order, and a later source overwrites an earlier one on the
	 * same key: system properties, environment variables, classpath lion.properties, the classpath
	 * file for the current environment, then the file-system file. For example, the system
	 * property lion.zookeeperAddress is stored as zookeeperAddress, and a zookeeperAddress entry
	 * in a properties file replaces it. Only the first two sources have the prefix stripped, and a
	 * file that fails to load adds nothing.
	 */
	private static Map<String, String> loadLionProperties() {
		Map<String, String> properties = new HashMap<String, String>();
		//加载系统参数
		Properties props = System.getProperties();
		Set<String> names = props.stringPropertyNames();
		for (String key : names) {
			if (key.startsWith(LION_PROPERTY_PREFIX)) {
				properties.put(key.substring(LION_PROPERTY_PREFIX.length()), props.getProperty(key));
			}
		}
		//加载环境变量
		Map<String, String> envProps = System.getenv();
		for (String key : envProps.keySet()) {
			if (key.startsWith(LION_PROPERTY_PREFIX)) {
				properties.put(key.substring(LION_PROPERTY_PREFIX.length()), envProps.get(key));
			}
		}
		//加载本地缺省配置
		try {//获取 classpath 下的 lion.properties 文件
			props = PropertiesUtils.loadFromClassPath("lion.properties");
			if (props != null) {
				names = props.stringPropertyNames();
				for (String key : names) {
					properties.put(key, props.getProperty(key));
				}
			}
		} catch (Exception ignore) {
			//ignore
		}
		try {//获取当前环境的配置文件： 如 lion_dev.properties
			props = PropertiesUtils.loadFromClassPath("lion_" + Environment.getEnv() + ".properties");
			if (props != null) {
				names = props.stringPropertyNames();
				for (String key : names) {
					properties.put(key, props.getProperty(key));
				}
			}
		} catch (Exception ignore) {
			//ignore
		}
		try {//获取lion的缺省环境
			props = PropertiesUtils.loadFromFileSystem("/data/appdatas/lion/lion.properties");
			if (props != null) {
				names = props.stringPropertyNames();
				for (String key : names) {
					properties.put(key, props.getProperty(key));
				}
			}
		} catch (Exception ignore) {
			//ignore
		}
		// Every gathered entry is logged, but the value is masked when the key contains "password"
		// in any letter case.
		for (String key : properties.keySet()) {
			String value = properties.get(key);
			// 密码类配置不输出明文
			if (key.toLowerCase().contains("password")) {
				value = "******";
			}
			logger.info(">>>>>>>>>>>" + key + ": " + value);
		}
		return properties;
	}

	/**
	 * Collects settings as string key/value pairs; build() passes them to a ConfigManagerImpl.
	 */
	public static class Builder {

		/**
		 * Each builder gets its own copy, so its settings never change the shared defaults.
		 */
		private Map<String, String> properties = new HashMap<String, String>(lionProperties);

		private Builder() {
		}

		public ConfigManager build() {
			return new ConfigManagerImpl(properties);
		}

		/**
		 * Null values are skipped, and other values are stored as String.valueOf(value), so an
		 * Integer 5 becomes "5". Unlike setProperty, this method does no trimming.
		 */
		public Builder setProperties(Map<String, Object> properties) {
			if (properties != null && properties.size() > 0) {
				for (Map.Entry<String, Object> entry : properties.entrySet()) {
					if (entry.getValue() == null) {
						continue;
					}
					this.properties.put(entry.getKey(), String.valueOf(entry.getValue()));
				}
			}
			return this;
		}

		/**
		 * When either the key or the value trims to null, the call changes nothing. For example,
		 * zookeeperAddress(null) leaves any default zookeeperAddress in place.
		 */
		public Builder setProperty(String key, String value) {
			key = StringUtils.trimToNull(key);
			value = StringUtils.trimToNull(value);
			if (key != null && value != null) {
				properties.put(key, value);
			}
			return this;
		}

		public Builder propertiesPath(String propertiesPath) {
			return setProperty("propertiesPath", propertiesPath);
		}

		public Builder properties(Map<String, Object> properties) {
			return setProperties(properties);
		}

		public Builder includeLocalProps(boolean includeLocalProps) {
			// Booleans are stored as the strings "true" or "false".
			return setProperty("includeLocalProps", "" + includeLocalProps);
		}

		public Builder zookeeperAddress(String zookeeperAddress) {
			return setProperty("zookeeperAddress", zookeeperAddress);
		}

		public Builder zookeeperAccount(String zookeeperAccount) {
			return setProperty("zookeeperAccount", zookeeperAccount);
		}

		public Builder zookeeperPassword(String zookeeperPassword) {
			return setProperty("zookeeperPassword", zookeeperPassword);
		}

		public Builder swimlaneFallback(boolean swimlaneFallback) {
			return setProperty("swimlaneFallback", "" + swimlaneFallback);
		}

		public Builder uploadStat(boolean uploadStat) {
			return setProperty("uploadStat", "" + uploadStat);
		}

		public Builder useCache(boolean useCache) {
			return setProperty("useCache", "" + useCache);
		}


		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			Builder builder = (Builder) o;

			// This loop checks that each of this builder's entries appears in the other builder
			// with an equal value.
			for (Map.Entry<String, String> entry : this.properties.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				if (!(builder.properties.containsKey(key) && value.equals(builder.properties.get(key)))) {
					return false;
				}
			}
			// The full map comparison also catches keys that exist only in the other builder.
			return properties != null ? properties.equals(builder.properties) : builder.properties == null;

		}

		@Override
		public int hashCode() {
			int result = 0;
			// Only values feed the hash, summed so that the iteration order does not matter. Equal
			// maps yield the same hash, which makes this usable as a cache key.
			for (Map.Entry<String, String> entry : properties.entrySet()) {
				String value = entry.getValue();
				result += (null != value ? value.hashCode() : 0);
			}
			return result;
		}
	}

}
