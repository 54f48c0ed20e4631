/*
 * Holds an ordered chain of ConfigLoaders and answers lookups from the first loader that has a
 * value. Factories are discovered once through ExtensionLoader; each instance asks every factory
 * for a loader using loaderConfigs, registers its ConfigLoaderListener on each loader and on the
 * shared ConfigRepositoryManager, then sorts the loaders with OrderComparator. Lookups walk that
 * order, skipping disabled loaders and, in the single-value lookups, those the ConfigContext
 * excludes. In those lookups, errors from any loader but the last are logged and the next loader
 * is tried, while an error from the last one is thrown to the caller.
 */
package com.dianping.lion.client;

import com.dianping.lion.client.log.Logger;
import com.dianping.lion.client.log.LoggerFactory;
import com.dianping.lion.client.spi.ConfigLoader;
import com.dianping.lion.client.spi.ConfigLoaderFactory;
import com.dianping.lion.client.spi.ConfigLoaderListener;
import com.dianping.lion.client.spi.OrderComparator;
import com.dianping.lion.client.util.ExtensionLoader;
import com.dianping.lion.client.util.KeyUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ConfigLoaderManager {

    private static final Logger logger = LoggerFactory.getLogger(ConfigLoaderManager.class);

    /**
     * Static, so the factory list is discovered once and shared by all instances.
     */
    private static List<ConfigLoaderFactory> configLoaderFactorys = ExtensionLoader.getExtensionList(ConfigLoaderFactory.class);
    private static ConfigRepositoryManager repositoryManager = ConfigRepositoryManager.getInstance();

    private ConfigLoaderListener configManager;
    private Map<String, String> loaderConfigs;

    private List<ConfigLoader> configLoaders;
    private ConfigLoader lastConfigLoader;

    public ConfigLoaderManager(ConfigLoaderListener configManager, Map<String, String> loaderConfigs) {
        this.configManager = configManager;
        this.loaderConfigs = loaderConfigs;
        if (this.loaderConfigs == null) {
            this.loaderConfigs = Collections.emptyMap();
        }

        // Must run after configManager is assigned, since initConfigLoaders registers that
        // listener on every loader it builds.
        configLoaders = init(loaderConfigs);
    }

    public List<ConfigLoader> init(Map<String, String> loaderConfigs) {
        List<ConfigLoader> configLoaders = initConfigLoaders(configLoaderFactorys, loaderConfigs);
        // Sorting fixes lookup priority, and the loader that sorts last is remembered for error
        // handling. At least one factory must produce a loader; otherwise get(size - 1) throws on
        // the empty list.
        Collections.sort(configLoaders, OrderComparator.INSTANCE);
        lastConfigLoader = configLoaders.get(configLoaders.size() - 1);

        return configLoaders;
    }

    private List<ConfigLoader> initConfigLoaders(List<ConfigLoaderFactory> configLoaderFactorys,
            Map<String, String> loaderConfigs) {
        List<ConfigLoader> configLoaders = new ArrayList<>();
        for (ConfigLoaderFactory configLoaderFactory : configLoaderFactorys) {
            try {
                // A factory may return null to opt out; one that throws is logged and skipped
                // without stopping the others.
                ConfigLoader configLoader = configLoaderFactory.getConfigLoader(loaderConfigs);
                if (configLoader != null) {
                    configLoader.addConfigLoaderListener(configManager);
                    configLoaders.add(configLoader);
                }
            } catch (Exception e) {
                logger.error("failed to initialize config loaders", e);
            }
        }
        // Runs once per call, whether or not any loader was built.
        repositoryManager.addConfigLoaderListener(configManager);
        return configLoaders;
    }

    public ConfigValue get(String key, ConfigContext context) throws Exception {
        ConfigValue value = null;
        for (ConfigLoader configLoader : configLoaders) {
            try {
                // context must be non-null. A loader whose name the context rejects is skipped
                // just as if it were disabled.
                if (!configLoader.isEnabled() || !context.isValidSource(configLoader.getName())) {
                    continue;
                }

                value = configLoader.get(key);
                if (value == null) {
                    continue;
                }

                // A reference value is resolved one level deep, from the same loader only. The key
                // variable is replaced, so if that loader lacks the referenced key, later loaders
                // and the not-found result use the referenced key rather than the original one.
                if (KeyUtils.isReferenceValue(value.getValue())) {
                    key = KeyUtils.getReferencedKey(value.getValue());
                    value = configLoader.get(key);
                    if (value == null) {
                        continue;
                    }
                }
                value.setSource(configLoader.getName());
            } catch (Exception e) {
                // Identity check against the loader that sorted last: only its failure aborts the
                // lookup, since no loader remains to fall back to.
                if (configLoader == lastConfigLoader) {
                    throw e;
                } else {
                    logger.error("failed to load key " + key + " from: " + configLoader, e);
                }
                continue;
            }
            // Reached only when a loader produced a value and its source was recorded.
            break;
        }

        if (value == null) {
            // Never returns null: a missing key yields a ConfigValue with a null value and a null
            // source.
            value = new ConfigValue(key, null, null);
        }

        value.setContext(context);


        if (value.getValue() != null) {
            // The value is passed through KeyUtils.escape before it is written to the log.
            logger.info("loaded config: " + key + " => " + KeyUtils.escape(key, value.getValue()) + " from: " + value.getSource());
        } else {
            logger.warn("config not found: " + key);
        }
        return value;
    }

    /**
     * Same search order and error rule as get(key, context), but addressed by appkey, group and
     * name, with no reference resolution.
     */
    public ConfigValue get(String appkey, String group, String name, ConfigContext context) throws Exception {
        ConfigValue value = null;
        for (ConfigLoader configLoader : configLoaders) {
            try {
                if (!configLoader.isEnabled() || !context.isValidSource(configLoader.getName())) {
                    continue;
                }

                value = configLoader.get(appkey, group, name);
                if (value == null) {
                    continue;
                }
                value.setSource(configLoader.getName());
            } catch (Exception e) {
                if (configLoader == lastConfigLoader) {
                    throw e;
                } else {
                    logger.error("failed to load name: " + name + " from appkey: " + appkey + ",group: " + group + ",loader: " + configLoader,  e);
                }
                continue;
            }
            break;
        }

        if (value == null) {
            // The not-found result is keyed by name alone.
            value = new ConfigValue(name, null, null);
        }

        value.setContext(context);

        if (value.getValue() != null) {
            logger.info("loaded config: {} => {} from appkey: {}, group: {}, source: {}", name, KeyUtils.escape(name, value.getValue()), appkey, group, value.getSource());
        } else {
            logger.warn("config not found: " + name + " from appkey: " + appkey + ", group: " + group);
        }
        return value;
    }

    /**
     * Unlike the single-value lookups, this ignores ConfigContext, rethrows an error from any
     * loader, and returns null when no enabled loader has the group.
     */
    public List<ConfigValue> getConfigs(String appkey, String group) throws Exception {
        List<ConfigValue> configValues = null;
        String source = "LOCAL";

        for (ConfigLoader configLoader : configLoaders) {
            try {
                if (!configLoader.isEnabled()) {
                    continue;
                }

                configValues = configLoader.getConfigs(appkey, group);
                if (configValues == null) {
                    continue;
                }

                // Every returned value is tagged with the answering loader's name.
                source = configLoader.getName();
                for (ConfigValue value: configValues) {
                    value.setSource(configLoader.getName());
                }
            } catch (Exception e) {
                throw e;
            }
            break;
        }

        if (configValues != null) {
            logger.info("loaded configs from appkey: {}, group: {}, source: {}", appkey, group, source);
        } else {
            logger.warn("configs not found, appkey: " + appkey + ", group: " + group);
        }
        return configValues;
    }


}
