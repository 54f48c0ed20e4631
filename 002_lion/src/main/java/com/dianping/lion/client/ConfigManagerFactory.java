/*
 * Builds ConfigManagerImpl instances from a property map that is merged once, at class
 * initialization, from system properties, environment variables, two classpath files and a file on
 * disk. Every getConfigManager overload funnels into the five-argument form, which copies that
 * merged map into a Builder, overlays the given arguments and builds. Blank or null arguments are
 * dropped rather than stored, so a value loaded at startup survives when the caller passes null.
 */
package com.dianping.lion.client;

import com.dianping.lion.Environment;
import com.dianping.lion.client.log.LoggerLoader;
import com.dianping.lion.client.util.PropertiesUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.Logger;

/**
 * ConfigManager工厂类, 用于获取ConfigManager
 */
public class ConfigManagerFactory {

    /**
     * Declared before lionProperties because static fields initialize in textual order and
     * loadLionProperties logs through this logger; placed after it, the logger would still be null
     * while loading.
     */
    private static final Logger logger = LoggerLoader.getLogger(ConfigManagerFactory.class);

    private static final String LION_PROPERTY_PREFIX = "lion.";

    private static final String KEY_PROPERTIES_FILE = "lion.propertiesFile";
    private static final String KEY_INCLUDE_LOCAL_PROPS = "lion.includeLocalProps";
    private static final String KEY_ZOOKEEPER_ADDRESS = "lion.zookeeperAddress";
    private static final String KEY_ZOOKEEPER_ACCOUNT = "lion.zookeeperAccount";
    private static final String KEY_ZOOKEEPER_PASSWORD = "lion.zookeeperPassword";

    private static final String DEFAULT_PROPERTIES_FILE = "config/applicationContext.properties";
    private static final boolean DEFAULT_INCLUDE_LOCAL_PROPS = false;

    private static final boolean DEFAULT_SWIMLANE_FALLBACK = true;
    private static final boolean DEFAULT_READ_CACHE = true;

    /**
     * Loaded once when the class initializes; every Builder starts from a copy of this map.
     */
    private static Map<String, String> lionProperties = loadLionProperties();

    public static ConfigManager getConfigManager() {
        // Uses the environment's ZooKeeper address; account and password stay unset unless present
        // in the loaded properties.
        return getConfigManager(DEFAULT_PROPERTIES_FILE, DEFAULT_INCLUDE_LOCAL_PROPS, Environment.getZKAddress());
    }

    public static ConfigManager getConfigManager(String propertiesFile) {
        return getConfigManager(propertiesFile, DEFAULT_INCLUDE_LOCAL_PROPS, Environment.getZKAddress());
    }

    public static ConfigManager getConfigManager(String propertiesFile, boolean includeLocalProps) {
        return getConfigManager(propertiesFile, includeLocalProps, Environment.getZKAddress());
    }

    public static ConfigManager getConfigManager(String propertiesFile, boolean includeLocalProps,
                                                 String zookeeperAddress) {
        return getConfigManager(propertiesFile, includeLocalProps, zookeeperAddress, null, null);
    }

    public static ConfigManager getConfigManager(String propertiesFile, boolean includeLocalProps,
                                                 String zookeeperAddress, String zookeeperAccount, String zookeeperPassword) {
        return new Builder()
                .propertiesFile(propertiesFile)
                .includeLocalProps(includeLocalProps)
                .zookeeperAddress(zookeeperAddress)
                .zookeeperAccount(zookeeperAccount)
                .zookeeperPassword(zookeeperPassword)
                .build();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Merges sources in order, later ones overwriting earlier keys: system properties, environment
     * variables, classpath lion.properties, the environment-specific classpath file, then the file
     * on disk. For example, a system property lion.zookeeperAddress is stored as zookeeperAddress,
     * and a zookeeperAddress line in the disk file replaces it.
     */
    private static Map<String, String> loadLionProperties() {
        Map<String, String> properties = new HashMap<>();
        // loading from properties.
        Properties props = System.getProperties();
        for (String key : props.stringPropertyNames()) {
            if (key.startsWith(LION_PROPERTY_PREFIX)) {
                properties.put(key.substring(LION_PROPERTY_PREFIX.length()), props.getProperty(key));
            }
        }
        // loading from environment variables.
        Map<String, String> envProps = System.getenv();
        for (String key : envProps.keySet()) {
            if (key.startsWith(LION_PROPERTY_PREFIX)) {
                properties.put(key.substring(LION_PROPERTY_PREFIX.length()), envProps.get(key));
            }
        }
        // lion.properties under classpath.
        try {
            // Keys from the three files are stored as written, with no prefix filter or stripping;
            // a null result or any exception leaves the map as it was and moves on to the next
            // source.
            props = PropertiesUtils.loadFromClassPath("lion.properties");
            if (props != null) {
                for (String key : props.stringPropertyNames()) {
                    properties.put(key, props.getProperty(key));
                }
            }
        } catch (Exception e) {
        }
        // lion_[env].properties under classpath.
        try {
            props = PropertiesUtils.loadFromClassPath("lion_" + Environment.getEnv() + ".properties");
            if (props != null) {
                for (String key : props.stringPropertyNames()) {
                    properties.put(key, props.getProperty(key));
                }
            }
        } catch (Exception e) {
        }
        // /data/appdatas/lion/lion.properties
        try {
            props = PropertiesUtils.loadFromFileSystem("/data/appdatas/lion/lion.properties");
            if (props != null) {
                for (String key : props.stringPropertyNames()) {
                    properties.put(key, props.getProperty(key));
                }
            }
        } catch (Exception e) {
        }
        for (String key : properties.keySet()) {
            // 密码不打印到日志
            String value = key.toLowerCase().contains("password") ? "******" : properties.get(key);
            logger.info(">>>>>>>>>>>" + key + ": " + value);
        }
        return properties;
    }

    public static class Builder {
        /**
         * A fresh copy per Builder; build hands this same map to ConfigManagerImpl, so calling
         * build twice gives two managers sharing one map.
         */
        private Map<String, String> properties = new HashMap<>(lionProperties);

        private Builder() {
            // do nothing
        }

        public ConfigManager build() {
            return new ConfigManagerImpl(properties);
        }

        public Builder setProperty(String key, String value) {
            // Both sides are trimmed and blank results become null; the put happens only when both
            // survive, so setProperty(" zookeeperAddress ", "") changes nothing while
            // setProperty("key", " x ") stores key=x.
            key = StringUtils.trimToNull(key);
            value = StringUtils.trimToNull(value);
            if (key != null && value != null) properties.put(key, value);
            return this;
        }

        public Builder propertiesFile(String propertiesFile) {
            return setProperty("propertiesFile", propertiesFile);
        }

        public Builder includeLocalProps(boolean includeLocalProps) {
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
            // Stored as the string true or false; ConfigManagerImpl parses swimlaneFallback and
            // useCache back into its default ConfigContext.
            return setProperty("swimlaneFallback", "" + swimlaneFallback);
        }

        public Builder useCache(boolean useCache) {
            return setProperty("useCache", "" + useCache);
        }
    }


}
