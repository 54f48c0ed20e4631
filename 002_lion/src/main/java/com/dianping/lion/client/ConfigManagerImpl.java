/*
 * Serves configuration reads through a fixed lookup chain and fans out change events to registered
 * listeners. A read checks the user-supplied map, then the process-wide cache, then
 * ConfigLoaderManager, caching what it loads; the instance registers itself as the loader's
 * listener, so each change updates the cache before being pushed to listeners on their executors.
 * The user map, cache, default listener executors and persist flag are static and shared by all
 * instances, while listener registrations and the default context belong to each instance.
 */
package com.dianping.lion.client;

import com.dianping.lion.Constants;
import com.dianping.lion.Environment;
import com.dianping.lion.client.region.RegionManager;
import com.dianping.lion.client.region.RegionManagerLoader;
import com.dianping.lion.client.util.NamedThreadFactory;
import com.dianping.lion.client.util.PropertiesUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ConfigManager默认实现.
 * <p>从配置中心(ZooKeeper)读配置.</p>
 */
public class ConfigManagerImpl extends AbstractConfigManager implements ConfigListener {

    private static final String KEY_SWIMLANE_FALLBACK = "swimlaneFallback";
    private static final String KEY_USE_CACHE = "useCache";

    private static final boolean DEFAULT_SWIMLANE_FALLBACK = true;
    private static final boolean DEFAULT_USE_CACHE = true;

    private String appName = Environment.getAppName();
    private Map<String, String> metaConfig;
    private ConfigContext defaultContext;

    private RegionManager regionManager = RegionManagerLoader.getRegionManager();
    private ConfigLoaderManager configLoaderManager;

    // 用户直接提供的配置, 所有ConfigManagerImpl实例共享
    private static Map<String, String> userProvidedConfig = new ConcurrentHashMap<String, String>();

    // 最近加载过的配置, 持久化到文件系统
    private static Map<String, String> loadedConfig = new ConcurrentHashMap<String, String>();

    // 定时持久化配置任务是否已经启动
    private static AtomicBoolean startedConfigPersist = new AtomicBoolean(false);

    // 全局监听器
    private ConcurrentMap<ConfigListener, ExecutorService> globalListeners = new ConcurrentHashMap<ConfigListener, ExecutorService>();
    // key监听器
    private ConcurrentMap<String, ConcurrentMap<ConfigListener, ExecutorService>> keyListenersMap = new ConcurrentHashMap<String, ConcurrentMap<ConfigListener, ExecutorService>>();

    /**
     * Single-thread executors, so listeners on a default executor run one at a time in the order
     * events were submitted; global and per-key listeners have separate queues.
     */
    private static ExecutorService globalExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("lion-gconfig-listener", true));
    private static ExecutorService keyExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("lion-kconfig-listener", true));

    public ConfigManagerImpl(Map<String, String> properties) {
        this.metaConfig = properties;
        this.defaultContext = createConfigContext(properties);
        this.configLoaderManager = new ConfigLoaderManager(properties);
        // Registers this instance so configChanged receives loader events, which from then on
        // refresh the shared cache.
        this.configLoaderManager.addConfigListener(this);

        startConfigPersistTask();

        logStartupInfo();
    }

    private void logStartupInfo() {
        logger.info(">>>>>>>>>>>app name: " + Environment.getAppName());
        logger.info(">>>>>>>>>>>environment: " + Environment.getEnv());
        logger.info(">>>>>>>>>>>swimlane: " + Environment.getSwimlane());
        logger.info(">>>>>>>>>>>region: " + regionManager.getLocalRegion());
        logger.info(">>>>>>>>>>>zookeeper address: " + Environment.getZKAddress());
    }

    private void startConfigPersistTask() {
        // compareAndSet lets only the first instance in the process schedule the task, so creating
        // several managers still yields one persist thread.
        if (startedConfigPersist.compareAndSet(false, true)) {
            // Fixed delay: the first run comes after five minutes, each later run five minutes
            // after the previous one finishes.
            Executors
                    .newSingleThreadScheduledExecutor(new NamedThreadFactory("lion-config-persist", true))
                    .scheduleWithFixedDelay(
                            new ConfigPersistTask(),
                            5L,
                            5L,
                            TimeUnit.MINUTES
                    );
        }
    }

    private ConfigContext createConfigContext(Map<String, String> properties) {
        boolean swimlaneFallback = PropertiesUtils.getBoolean(properties, KEY_SWIMLANE_FALLBACK,
                DEFAULT_SWIMLANE_FALLBACK);
        boolean useCache = PropertiesUtils.getBoolean(properties, KEY_USE_CACHE,
                DEFAULT_USE_CACHE);

        return new ConfigContext(swimlaneFallback, useCache);
    }

    @Override
    protected String doGet(String key, String defaultValue, ConfigContext context) {
        key = fixKey(key);

        String value = null;
        if (userProvidedConfig != null) {
            value = userProvidedConfig.get(key);
            // User-supplied values win over the cache and the loader, and are returned without the
            // sentinel check.
            if (value != null) return value;
        }

        // A null context means the instance default built from the swimlaneFallback and useCache
        // properties.
        context = context == null ? defaultContext : context;

        if (context.isUseCache()) {
            value = readCache(key);
        }
        if (value == null) {
            try {
                value = configLoaderManager.get(key, context);

                // 未取到值时使用默认值
                if (value == null) value = defaultValue;

                if (context.isUseCache()) {
                    writeCache(key, value);
                }

            } catch (Exception e) {
                throw new LionException(e);
            }
        }

        return "~NULL~".equals(value) ? null : value;
    }

    // 针对部分组件/key，做一些特殊处理。
    private String fixKey(String key) {
        if (Constants.avatarBizKeySet.contains(key)) {
            key = Constants.avatarBizPrefix + key;
            return key;
        }

        if (appName == null)
            return key;

        for (String archComponent : Constants.ARCH_COMPONENTS) {
            if (key.startsWith(appName + "." + archComponent + ".")) {
                return key.substring(appName.length() + 1);
            }
        }

        return key;
    }

    @Override
    public void setProperties(Map<String, String> userProvidedConfig) {
        // static变量, 对所有ConfigManagerImpl实例生效
        ConfigManagerImpl.userProvidedConfig = userProvidedConfig;
    }

    @Override
    public void addConfigListener(ConfigListener configListener) {
        addConfigListener(configListener, globalExecutor);
    }

    @Override
    public void addConfigListener(ConfigListener configListener, ExecutorService executor) {
        // putIfAbsent keeps the first executor when the same listener is added again; changing it
        // requires a remove first.
        globalListeners.putIfAbsent(configListener, executor == null ? globalExecutor : executor);
    }

    @Override
    public void removeConfigListener(ConfigListener configListener) {
        globalListeners.remove(configListener);
    }

    @Override
    public void addConfigListener(String key, ConfigListener configListener) {
        addConfigListener(key, configListener, keyExecutor);
    }

    @Override
    public void addConfigListener(String key, ConfigListener configListener, ExecutorService executor) {
        ConcurrentMap<ConfigListener, ExecutorService> keyListeners = keyListenersMap.get(key);
        if (keyListeners == null) {
            // putIfAbsent followed by a re-read means two threads registering the first listener
            // for a key both add to the same inner map.
            keyListenersMap.putIfAbsent(key, new ConcurrentHashMap<ConfigListener, ExecutorService>());
            keyListeners = keyListenersMap.get(key);
        }
        keyListeners.putIfAbsent(configListener, executor == null ? keyExecutor : executor);

        // 无论key存在与否, 初始化key的值
        get(key);
    }

    @Override
    public void removeConfigListener(String key, ConfigListener configListener) {
        ConcurrentMap<ConfigListener, ExecutorService> keyListeners = keyListenersMap.get(key);
        if (keyListeners != null) {
            keyListeners.remove(configListener);
        }
    }

    @Override
    public void configChanged(ConfigEvent configEvent) {
        // The cache is updated before listeners are queued, so a doGet made from a listener for
        // the changed key sees the new value rather than the old cached one.
        writeCache(configEvent.getKey(), configEvent.getValue());

        // 调用全局监听器
        notifyGlobalListeners(configEvent);
        // 调用key监听器
        notifyKeyListeners(configEvent);
    }

    private String readCache(String key) {
        return loadedConfig.get(key);
    }

    private void writeCache(String key, String value) {
        // 本地内存缓存不支持null, 使用"~NULL~"代替
        loadedConfig.put(key, value == null ? "~NULL~" : value);
    }

    private void notifyGlobalListeners(ConfigEvent configEvent) {
        for (Map.Entry<ConfigListener, ExecutorService> entry : globalListeners.entrySet()) {
            // Submission only queues the work; this method returns before any listener runs.
            entry.getValue().submit(new RunnableConfigListener(entry.getKey(), configEvent));
        }
    }

    private void notifyKeyListeners(ConfigEvent configEvent) {
        ConcurrentMap<ConfigListener, ExecutorService> keyListeners = keyListenersMap.get(configEvent.getKey());
        if (keyListeners != null) {
            for (Map.Entry<ConfigListener, ExecutorService> entry : keyListeners.entrySet()) {
                entry.getValue().submit(new RunnableConfigListener(entry.getKey(), configEvent));
            }
        }
    }

    private class ConfigPersistTask implements Runnable {
        @Override
        public void run() {
            try {
                // Throwable is caught so a failed save is only logged; an exception escaping a
                // fixed-delay task would stop all its later runs.
                PropertiesUtils.save(loadedConfig, "/data/appdatas/lion/lastWorkingConfig.properties");
            } catch (Throwable e) {
                logger.error("failed to persist lion config to: /data/appdatas/lion/lastWorkingConfig.properties");
            }
        }
    }

}
