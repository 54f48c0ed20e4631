/*
 * Serves configuration values from memory for two addressing styles: a single flat key, and an
 * appkey/group/name triple grouped by appkey+group. A read first checks the user-supplied override
 * map, then the in-memory cache, then asks ConfigLoaderManager; a ConfigFuture registered per key
 * makes concurrent callers for the same key wait on a single load. Change events come back through
 * configChanged, which updates the cache, queues file persistence through TaskManager and hands
 * listener callbacks to executors. After the first change event, each remote load also queues a
 * re-read that replaces the cached value only when the remote copy has a newer modify time. A
 * background task periodically posts hashes of recently modified flat-key values over HTTP.
 */
package com.dianping.lion.client;

import com.dianping.lion.Environment;
import com.dianping.lion.client.api.service.ConfigRecord;
import com.dianping.lion.client.meta.MetaConfigManager;
import com.dianping.lion.client.monitor.Monitor;
import com.dianping.lion.client.monitor.MonitorLoader;
import com.dianping.lion.client.monitor.MonitorTransaction;
import com.dianping.lion.client.region.RegionManager;
import com.dianping.lion.client.region.RegionManagerLoader;
import com.dianping.lion.client.spi.ConfigLoaderListener;
import com.dianping.lion.client.util.CodecUtils;
import com.dianping.lion.client.util.CollectionUtils;
import com.dianping.lion.client.util.ConfigFuture;
import com.dianping.lion.client.util.ConfigUtils;
import com.dianping.lion.client.util.FileUtils;
import com.dianping.lion.client.util.HashAlgorithm;
import com.dianping.lion.client.util.JsonUtils;
import com.dianping.lion.client.util.KeyUtils;
import com.dianping.lion.client.util.NamedThreadFactory;
import com.dianping.lion.client.util.PropertiesUtils;
import com.dianping.lion.client.util.RunnableConfigListener;
import com.dianping.lion.client.util.StringUtils;
import com.dianping.lion.client.util.TaskManager;
import com.dianping.lion.client.util.VersionUtils;
import com.dianping.lion.client.util.http.HttpClient;
import com.dianping.lion.client.util.http.HttpRequest;
import com.dianping.lion.client.util.http.HttpResponse;
import com.dianping.lion.common.constants.ConfigConstants;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.ObjectUtils;

/**
 * Implements ConfigLoaderListener because the constructor hands this instance to
 * ConfigLoaderManager, which is the component that calls configChanged and stateChanged back on
 * it.
 */
public class ConfigManagerImpl extends AbstractConfigManager implements ConfigLoaderListener {
    /**
     * Property names read from the constructor's map; since every default is true, a missing
     * property turns the feature on.
     */
    private static final String KEY_SWIMLANE_FALLBACK = "swimlaneFallback";
    private static final String KEY_USE_CACHE = "useCache";
    private static final String KEY_UPLOAD_STAT = "uploadStat";
    private static final boolean DEFAULT_SWIMLANE_FALLBACK = true;
    private static final boolean DEFAULT_USE_CACHE = true;
    private static final boolean DEFAULT_UPLOAD_STAT = true;

    /**
     * Static, so region and meta settings (poll timeout, upload interval, size and servers) are
     * shared by every instance in the JVM.
     */
    private static RegionManager regionManager = RegionManagerLoader.getRegionManager();
    private static MetaConfigManager metaConfigManager = MetaConfigManager.getInstance();

    /**
     * Each of these executors has one thread, so callbacks submitted to the same one run one at a
     * time in submission order and a slow listener delays the ones queued behind it.
     */
    private static ExecutorService globalExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("lion-gconfig-listener", true));
    private static ExecutorService keyExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("lion-kconfig-listener", true));
    private static ExecutorService uploadExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("lion-upload-stat", true));

    // 用来保证缓存最终一致性
    private static ExecutorService syncExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(1000), new NamedThreadFactory("lion-consistency-sync-cache", true));

    // 收到首次配置变更通知之前不同步
    private volatile boolean enableSync = false;

    /**
     * Shared monitor that receives change-channel events, persistence failures and the upload
     * transaction.
     */
    private static Monitor monitor = MonitorLoader.getMonitor();

    private Map<String, String> metaConfig;

    /**
     * Used whenever a caller passes a null context, for syncs triggered by getConfigs, and by
     * syncConfigs for cached values that carry no context.
     */
    private ConfigContext defaultContext;

    private String persistDir;
    /**
     * The true initial value is always replaced in the constructor by the result of
     * FileUtils.ensureAccess; when false, flat and triple writes skip file persistence.
     */
    private boolean enablePersist = true;

    private ConfigLoaderManager configLoaderManager;

    /**
     * Overrides looked up by the fixed key or name before any cache or remote read; setProperties
     * swaps the whole reference, which may be null, hence the null checks in both doGet methods.
     */
    private Map<String, String> userProvidedConfig = new ConcurrentHashMap<String, String>();
    /**
     * Cache for flat keys; it also feeds getConfigNames, syncConfigs and the stat upload, none of
     * which look at the triple cache.
     */
    private Map<String, ConfigValue> loadedConfig = new ConcurrentHashMap<String, ConfigValue>();
    /**
     * Loads in progress, keyed by the flat key, by combine(appkey, group, name) or by
     * combine(appkey, group); an entry lives only while its load runs and is removed in a finally
     * block.
     */
    private ConcurrentMap<String, ConfigFuture> configFutures = new ConcurrentHashMap<String, ConfigFuture>();

    /**
     * Listener to executor; putIfAbsent on registration means adding the same listener again keeps
     * the executor given first.
     */
    private ConcurrentMap<ConfigListener, ExecutorService> globalListeners = new ConcurrentHashMap<ConfigListener, ExecutorService>();
    /**
     * Flat key to its listeners, each paired with the executor its callbacks are submitted to.
     */
    private ConcurrentMap<String, ConcurrentMap<ConfigListener, ExecutorService>> keyListenersMap = new ConcurrentHashMap<String, ConcurrentMap<ConfigListener, ExecutorService>>();

    /**
     * Triple cache: combine(appkey, group) to a map of name to value.
     */
    private Map<String, ConcurrentMap<String, ConfigValue>> cacheConfig = new ConcurrentHashMap<String, ConcurrentMap<String, ConfigValue>>();
    // namespaces whose whole group was loaded; before that cacheConfig may hold only single names
    private Set<String> loadedGroups = ConcurrentHashMap.<String>newKeySet();
    /**
     * Keyed by join(APPKEY_GROUP_SEPARATOR, appkey, group), a different builder than the combine
     * used for cacheConfig keys; notifyListeners looks the sets up with the same join.
     */
    private ConcurrentMap<String, Set<ConfigListener>> namespaceListeners = new ConcurrentHashMap<String, Set<ConfigListener>>();
    /**
     * Keyed by the separator-joined appkey, group and name; the sets are copy-on-write so
     * notifyListeners can iterate while listeners are added or removed.
     */
    private ConcurrentMap<String, Set<ConfigListener>> keyListeners = new ConcurrentHashMap<String, Set<ConfigListener>>();

    /**
     * Single thread that runs every namespace and triple listener, whichever set it belongs to.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("lion-config-listener", true));

    /**
     * Persistence settings are resolved first because the write paths read persistDir and
     * enablePersist; any failure is logged and the same throwable is rethrown, so the object is
     * never returned half-built.
     */
    public ConfigManagerImpl(Map<String, String> properties) {
        try {
            this.metaConfig = properties;
            initPersistInfo();
            this.defaultContext = createConfigContext(properties);
            this.configLoaderManager = new ConfigLoaderManager(this, properties);
            logStartupInfo();
            initUploadStat(properties);
        } catch (Throwable e) {
            logger.error("Initialize ConfigManagerImpl Error!", e);
            throw e;
        }
    }

    /**
     * The submitted task loops until its thread is interrupted, so it occupies the shared single
     * upload thread for as long as it runs.
     */
    private void initUploadStat(Map<String, String> properties) {
        boolean enableStat = PropertiesUtils.getBoolean(properties, KEY_UPLOAD_STAT, DEFAULT_UPLOAD_STAT);
        if (enableStat) {
            uploadExecutor.submit(new UploadStatTask());
        }
    }

    /**
     * If the directory cannot be accessed, persistence is turned off for this instance rather than
     * failing construction.
     */
    private void initPersistInfo() {
        this.persistDir = FileUtils.getPersistDir();
        this.enablePersist = FileUtils.ensureAccess(persistDir);
    }

    private void logStartupInfo() {
        logger.info(">>>>>>>>>>>app name: " + Environment.getAppName());
        logger.info(">>>>>>>>>>>lion version: " + VersionUtils.getCurrentVersion());
        logger.info(">>>>>>>>>>>environment: " + Environment.getEnvironment());
        logger.info(">>>>>>>>>>>swimlane: " + Environment.getSwimlane());
        logger.info(">>>>>>>>>>>set: " + Environment.getCell());
        logger.info(">>>>>>>>>>>region: " + regionManager.getLocalRegion());
        logger.info(">>>>>>>>>>>zookeeper address: " + Environment.getZKAddress());
    }

    /**
     * Both flags default to true, so an empty property map gives swimlane fallback on and cache
     * use on.
     */
    private ConfigContext createConfigContext(Map<String, String> properties) {
        boolean swimlaneFallback = PropertiesUtils.getBoolean(properties,
                KEY_SWIMLANE_FALLBACK, DEFAULT_SWIMLANE_FALLBACK);
        boolean useCache = PropertiesUtils.getBoolean(properties, KEY_USE_CACHE,
                DEFAULT_USE_CACHE);
        return new ConfigContext(swimlaneFallback, useCache);
    }

    /**
     * Flat-key read: override map, then cache, then a single shared remote load per key; a value
     * whose getValue is null yields defaultValue.
     */
    @Override
    protected String doGet(String key, String defaultValue, ConfigContext context) {
        // Normalising first makes the override lookup, the cache lookup and the future key all use
        // the same form of the key.
        key = KeyUtils.fixKey(key);
        // 优先使用用户提供的配置
        if (userProvidedConfig != null) {
            String value = userProvidedConfig.get(key);
            if (value != null) {
                return value;
            }
        }

        ConfigValue configValue = null;

        context = (context == null) ? defaultContext : context;

        // With useCache off the cache is neither read nor written, so every call goes through the
        // loader.
        if (context.isUseCache()) {
            configValue = readCache(key);
        }

        if (configValue == null) {
            // putIfAbsent picks one loader per key: if threads A and B miss key "a" together, A's
            // future goes in and A loads, while B gets A's future back and blocks on it.
            ConfigFuture<ConfigValue> existingFuture = null;
            ConfigFuture future = new ConfigFuture(key);
            existingFuture = configFutures.putIfAbsent(key, future);
            if (existingFuture != null)  {
                try {
                    // Waiting is bounded by the meta poll timeout; a timeout or interrupt falls to
                    // the generic catch and surfaces as LionException.
                    configValue = existingFuture.get(metaConfigManager.getPollTimeout(), TimeUnit.MILLISECONDS);
                } catch (ExecutionException e){
                    // A failure recorded on the future by the loading thread is unwrapped so the
                    // waiter sees the same cause the loader saw.
                    throw new LionException(e.getCause());
                } catch (Exception e) {
                    throw new LionException(e);
                }
            } else {
                try {
                    configValue = configLoaderManager.get(key, context);
                    // Waiters are released with the result before the cache write and sync
                    // scheduling run.
                    future.setResult(configValue);
                    if (configValue != null) {
                        if(context.isUseCache()){
                            // Forced write: the loaded value is stored even when it is a null
                            // config, instead of being treated as a deletion.
                            writeCache(key, configValue, true);
                            syncCache(key, context);
                        }
                    }
                } catch (Throwable e) {
                    future.setResult(e);
                    throw new LionException(e);
                } finally {
                    // Removing the future in finally means the next miss after either success or
                    // failure starts a fresh load rather than reusing a finished future.
                    configFutures.remove(key);
                }
            }
        }
        return configValue.getValue() == null ? defaultValue : configValue.getValue();
    }

    /**
     * Same flow as the flat-key doGet but for an appkey/group/name triple; the override map is
     * keyed by name alone, so an override for "x" applies under every appkey and group, and no
     * default value is substituted.
     */
    @Override
    protected String doGet(String appkey, String group, String name, ConfigContext context) {
        name = KeyUtils.fixKey(name);
        // 优先使用用户提供的配置
        if (userProvidedConfig != null) {
            String value = userProvidedConfig.get(name);
            if (value != null) {
                return value;
            }
        }

        ConfigValue configValue = null;

        context = (context == null) ? defaultContext : context;

        if (context.isUseCache()) {
            configValue = readCache(appkey, group, name);
        }

        if (configValue == null) {
            ConfigFuture<ConfigValue> existingFuture = null;
            // This combined key also separates in-flight triple loads from flat-key loads and
            // group loads in the shared future map.
            String uniqueKey = StringUtils.combine(appkey, group, name);
            ConfigFuture future = new ConfigFuture(uniqueKey);
            existingFuture = configFutures.putIfAbsent(uniqueKey, future);
            if (existingFuture != null)  {
                try {
                    configValue = existingFuture.get(metaConfigManager.getPollTimeout(), TimeUnit.MILLISECONDS);
                } catch (ExecutionException e){
                    throw new LionException(e.getCause());
                } catch (Exception e) {
                    throw new LionException(e);
                }
            } else {
                try {
                    configValue = configLoaderManager.get(appkey, group, name, context);
                    future.setResult(configValue);
                    if (configValue != null) {
                        if(context.isUseCache()){
                            writeCache(appkey, group, name, configValue, true);
                            syncCache(appkey, group, name, context);
                        }
                    }
                } catch (Throwable e) {
                    future.setResult(e);
                    throw new LionException(e);
                } finally {
                    configFutures.remove(uniqueKey);
                }
            }
        }
        return configValue.getValue();
    }

    /**
     * Returns name to value for a whole group, loading it once from the remote side and caching
     * every entry regardless of any context's useCache flag; returns null when nothing could be
     * loaded.
     */
    @Override
    public Map<String, String> getConfigs(String appkey, String group) {
        // Only a group that was loaded as a whole is answered from cache, because single-name
        // reads may have left just a few names in that namespace's map.
        Map<String, String> configs = loadedGroups.contains(StringUtils.combine(appkey, group)) ? readCache(appkey, group) : null;
        if (configs == null) {
            List<ConfigValue> configValues = null;

            ConfigFuture<List<ConfigValue>> existingFuture = null;
            String uniqueKey = StringUtils.combine(appkey, group);
            ConfigFuture future = new ConfigFuture(uniqueKey);
            existingFuture = configFutures.putIfAbsent(uniqueKey, future);
            if (existingFuture != null)  {
                try {
                    configValues = existingFuture.get(metaConfigManager.getPollTimeout(), TimeUnit.MILLISECONDS);
                } catch (ExecutionException e){
                    throw new LionException(e.getCause());
                } catch (Exception e) {
                    throw new LionException(e);
                }
            } else {
                try {
                    configValues = configLoaderManager.getConfigs(appkey, group);
                    future.setResult(configValues);
                    if (configValues != null) {
                        for (ConfigValue value : configValues) {
                            writeCache(appkey, group, value.getName(), value, true);
                            // Group loads have no caller context, so their consistency re-reads
                            // use defaultContext.
                            syncCache(appkey, group, value.getName(), defaultContext);
                        }
                        // Marked only after every entry is written, so a concurrent reader never
                        // sees the group as complete while its map is still filling; a null result
                        // leaves it unmarked and the next call reloads.
                        loadedGroups.add(uniqueKey);
                    }
                } catch (Throwable e) {
                    future.setResult(e);
                    throw new LionException(e);
                } finally {
                    configFutures.remove(uniqueKey);
                }
            }

            // Both the loading thread and any waiters build their map from the same list returned
            // by the loader.
            if (configValues != null) {
                configs = new HashMap<String, String>(configValues.size());
                for (ConfigValue value : configValues) {
                    configs.put(value.getName(), value.getValue());
                }
            }

        }
        return configs;
    }

    @Override
    public void setProperties(Map<String, String> userProvidedConfig) {
        this.userProvidedConfig = userProvidedConfig;
    }

    @Override
    public void addConfigListener(ConfigListener configListener) {
        addConfigListener(configListener, globalExecutor);
    }

    @Override
    public void addConfigListener(ConfigListener configListener, ExecutorService executor) {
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
        // putIfAbsent followed by a fresh get makes concurrent first registrations for one key
        // share a single map instead of one overwriting the other.
        ConcurrentMap<ConfigListener, ExecutorService> keyListeners = keyListenersMap.get(key);
        if (keyListeners == null) {
            keyListenersMap.putIfAbsent(key, new ConcurrentHashMap<ConfigListener, ExecutorService>());
            keyListeners = keyListenersMap.get(key);
        }
        keyListeners.putIfAbsent(configListener, executor == null ? keyExecutor : executor);

        // 预先加载该配置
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
    public void addConfigListener(String appkey, String group, ConfigListener configListener) {
        // Built with the same join that notifyListeners uses, so events for this appkey and group
        // find this set.
        String namespace = StringUtils.join(ConfigConstants.APPKEY_GROUP_SEPARATOR, appkey, group);
        Set<ConfigListener> listeners = namespaceListeners.get(namespace);
        // A new copy-on-write set is created only when none is present; Set semantics drop a
        // listener registered twice.
        if (listeners == null) {
            listeners = new CopyOnWriteArraySet<ConfigListener>();
        }
        listeners.add(configListener);
        // putIfAbsent keeps any set already in the map. The listener was added to that same set
        // when it was found above, or is added now to the set a concurrent caller put there.
        Set<ConfigListener> existing = namespaceListeners.putIfAbsent(namespace, listeners);
        if (existing != null) existing.add(configListener);

        // 预先加载该分组的配置
        getConfigs(appkey, group);
    }

    @Override
    public void removeConfigListener(String appkey, String group, ConfigListener configListener) {
        String namespace = StringUtils.join(ConfigConstants.APPKEY_GROUP_SEPARATOR, appkey, group);
        Set<ConfigListener> listeners = namespaceListeners.get(namespace);
        if (listeners != null) {
            listeners.remove(configListener);
        }
    }

    @Override
    public void addConfigListener(String appkey, String group, String name, ConfigListener configListener) {
        String key = StringUtils.join(ConfigConstants.APPKEY_GROUP_SEPARATOR, appkey, group, name);
        Set<ConfigListener> listeners = keyListeners.get(key);
        if (listeners == null) {
            listeners = new CopyOnWriteArraySet<ConfigListener>();
        }
        listeners.add(configListener);
        Set<ConfigListener> existing = keyListeners.putIfAbsent(key, listeners);
        if (existing != null) existing.add(configListener);

        // 预先加载该配置
        get(appkey, group, name);
    }

    @Override
    public void removeConfigListener(String appkey, String group, String name, ConfigListener configListener) {
        String key = StringUtils.join(ConfigConstants.APPKEY_GROUP_SEPARATOR, appkey, group, name);
        Set<ConfigListener> listeners = keyListeners.get(key);
        if (listeners != null) {
            listeners.remove(configListener);
        }
    }

    @Override
    public Set<String> getConfigNames() {
        return loadedConfig.keySet();
    }

    private ConfigValue readCache(String key) {
        return loadedConfig.get(key);
    }

    /**
     * Copies one namespace of the triple cache into a new map; returns null when the namespace has
     * never been written, which getConfigs treats as a miss.
     */
    private Map<String, String> readCache(String appkey, String group) {
        String namespace = StringUtils.combine(appkey, group);
        ConcurrentMap<String, ConfigValue> loadedConfig = cacheConfig.get(namespace);
        Map<String, String> configs = null;
        if (loadedConfig != null) {
            configs = new HashMap<String, String>(loadedConfig.size());
            for (Map.Entry<String, ConfigValue> entry : loadedConfig.entrySet()) {
                ConfigValue configValue = entry.getValue();
                if (configValue != null) {
                    configs.put(entry.getKey(), configValue.getValue());
                }
            }
        }
        return configs;
    }

    private ConfigValue readCache(String appkey, String group, String name) {
        String namespace = StringUtils.combine(appkey, group);
        ConcurrentMap<String, ConfigValue> loadedConfig = cacheConfig.get(namespace);
        return loadedConfig != null ? loadedConfig.get(name) : null;
    }

    /**
     * Non-forced writes, which come from change events, treat a null config as a deletion: the
     * entry is dropped and its file deleted. Forced writes always store the value and persist it
     * only when needPersist agrees.
     */
    private void writeCache(String key, ConfigValue newConfig, boolean isForce) {
        if (!isForce && ConfigUtils.isNullConfig(newConfig)) {
            loadedConfig.remove(key);
            if (enablePersist) {
                TaskManager.submit(new PersistTask(key, null));
            }
        } else {
            ConfigValue oldConfig = loadedConfig.put(key, newConfig);
            if (needPersist(newConfig, oldConfig)) {
                TaskManager.submit(new PersistTask(key, newConfig.getValue()));
            }
        }
    }

    /**
     * Triple version of the write path: a non-forced null config removes the name from its
     * namespace map and deletes its file, otherwise the value is stored and persisted under the
     * same conditions needPersist checks.
     */
    private void writeCache(String appkey, String group, String name, ConfigValue newConfig, boolean isForce) {
        if (!isForce && ConfigUtils.isNullConfig(newConfig)) {
            String namespace = StringUtils.combine(appkey, group);
            Map<String, ConfigValue> loadedConfig = cacheConfig.get(namespace);
            if (CollectionUtils.isNotEmpty(loadedConfig)) {
                loadedConfig.remove(name);
            }
            if (enablePersist) {
                TaskManager.submit(new PersistTask(appkey, group, name, null));
            }
        } else {
            String namespace = StringUtils.combine(appkey, group);
            ConcurrentMap<String, ConfigValue> loadedConfig = cacheConfig.get(namespace);
            if (loadedConfig == null) {
                // Same putIfAbsent and re-read pattern as listener registration, so two first
                // writers share one namespace map.
                cacheConfig.putIfAbsent(namespace, new ConcurrentHashMap<String, ConfigValue>());
                loadedConfig = cacheConfig.get(namespace);
            }
            ConfigValue oldConfig = loadedConfig.put(name, newConfig);
            if (enablePersist && !ConfigUtils.isNotChanged(newConfig, oldConfig) && !newConfig.isLastWorkingConfig()) {
                TaskManager.submit(new PersistTask(appkey, group, name, newConfig.getValue()));
            }
        }
    }

    /**
     * Writes to disk only when persistence is enabled, the value actually differs from the
     * previous cached one, and the value is not flagged as last-working.
     */
    private boolean needPersist(ConfigValue newConfig, ConfigValue oldConfig) {
        return enablePersist && !ConfigUtils.isNotChanged(newConfig, oldConfig) && !newConfig.isLastWorkingConfig();
    }

    /**
     * Each callback goes to the executor stored with its listener; submission does not wait, so
     * listeners run after configChanged returns.
     */
    private void notifyGlobalListeners(ConfigEvent configEvent) {
        for (Map.Entry<ConfigListener, ExecutorService> entry : globalListeners.entrySet()) {
            entry.getValue().submit(new RunnableConfigListener(entry.getKey(), configEvent));
        }
    }

    /**
     * Looks up listeners by the event key exactly as stored, with no key normalisation on this
     * path.
     */
    private void notifyKeyListeners(ConfigEvent configEvent) {
        ConcurrentMap<ConfigListener, ExecutorService> keyListeners = keyListenersMap.get(configEvent.getKey());
        if (keyListeners != null) {
            for (Map.Entry<ConfigListener, ExecutorService> entry : keyListeners.entrySet()) {
                logger.info( entry.getValue() + " submit " + entry.getKey());
                entry.getValue().submit(new RunnableConfigListener(entry.getKey(), configEvent));
            }
        }
    }

    /**
     * Namespace listeners are queued before triple listeners on the same single-thread executor,
     * so for one event they run in that order.
     */
    private void notifyListeners(ConfigEvent configEvent) {
        // notify namespace listeners
        String namespace = StringUtils.join(ConfigConstants.APPKEY_GROUP_SEPARATOR, configEvent.getAppkey(), configEvent.getGroup());
        Set<ConfigListener> nListeners = namespaceListeners.get(namespace);
        if (nListeners != null) {
            for (ConfigListener listener : nListeners) {
                executor.submit(new RunnableConfigListener(listener, configEvent));
            }
        }

        // notify key listeners
        String key = StringUtils.join(ConfigConstants.APPKEY_GROUP_SEPARATOR, configEvent.getAppkey(), configEvent.getGroup(), configEvent.getKey());
        Set<ConfigListener> listeners = keyListeners.get(key);
        if (listeners != null) {
            for (ConfigListener listener : listeners) {
                executor.submit(new RunnableConfigListener(listener, configEvent));
            }
        }
    }

    /**
     * The record carries only a Base64 MD5 digest of the value, never the value itself, plus the
     * modify time and the channel that delivered it; callers must pass values whose modify time
     * and value are non-null.
     */
    private ConfigRecord createRecord(String key, ConfigValue configValue) {
        ConfigRecord configRecord = new ConfigRecord();
        configRecord.setKey(key);
        configRecord.setValue(Base64.encodeBase64String(HashAlgorithm.computeMd5(configValue.getValue())));
        configRecord.setDate(new Date(configValue.getModifyTime()));
        configRecord.setSource(configValue.getSource());
        return configRecord;
    }

    /**
     * Synchronized with both doSyncCache methods, so a consistency re-read cannot slip between
     * reading the old value here and writing the new one. An event where both old and new are null
     * configs, such as deleting a key that was never cached, is dropped without notifying anyone.
     */
    @Override
    public synchronized void configChanged(String sourceType, ConfigEvent configEvent) {
        // The first event of any kind turns on consistency re-reads for all later loads.
        enableSync = true;
        ConfigValue oldValue = getCache(configEvent);
        ConfigValue newValue = configEvent.getConfigValue();
        // Attached before dispatch so listeners can compare the previous value with the new one.
        configEvent.setOldConfigValue(oldValue);

        if (ConfigUtils.isNullConfig(newValue)) {
            if (!ConfigUtils.isNullConfig(oldValue)) {
                doConfigChanged(sourceType, configEvent);
            }
        } else {
            doConfigChanged(sourceType, configEvent);
        }
    }

    /**
     * The event's version flag decides whether the flat cache or the triple cache holds its
     * previous value.
     */
    private ConfigValue getCache(ConfigEvent event) {
        if (event.isOldVersion()) {
            return readCache(event.getKey());
        } else {
            return readCache(event.getAppkey(), event.getGroup(), event.getKey());
        }
    }

    /**
     * Tags the value with its channel, writes it without forcing so a null config becomes a
     * removal, then notifies the listener family matching the event's addressing style.
     */
    private void doConfigChanged(String sourceType, ConfigEvent configEvent) {
        monitor.logEvent("Lion.ConfigChange.Channel", sourceType);
        ConfigValue newConfigValue = configEvent.getConfigValue();
        enrichSource(newConfigValue, sourceType);

        if (configEvent.isOldVersion()) {
            writeCache(configEvent.getKey(), newConfigValue, false);
            notifyGlobalListeners(configEvent);
            notifyKeyListeners(configEvent);
        } else {
            writeCache(configEvent.getAppkey(), configEvent.getGroup(), configEvent.getKey(), newConfigValue, false);
            notifyListeners(configEvent);
        }
    }

    /**
     * The source set here is what the stat upload filters on and copies into each record.
     */
    private void enrichSource(ConfigValue configValue, String sourceType) {
        if (configValue != null) {
            configValue.setSource(sourceType);
        }
    }

    /**
     * Any state change triggers a full resync of flat keys; the state value itself is not
     * inspected.
     */
    @Override
    public void stateChanged(int state) {
        logger.info("sync configs... ");
        syncConfigs();
        logger.info("configs synced.");
    }

    /**
     * Works on a snapshot because configChanged modifies loadedConfig during the loop. Only flat
     * keys are reloaded, and an event is raised only when the value string differs, so a change in
     * modify time alone notifies nobody. A failure on one key is logged and the rest continue.
     */
    private void syncConfigs() {
        List<ConfigValue> configs = new LinkedList(loadedConfig.values());
        for (ConfigValue cv : configs) {
            try {
                ConfigContext context = cv.getContext() == null ? defaultContext : cv.getContext();
                ConfigValue ncv = configLoaderManager.get(cv.getKey(), context);
                if (!StringUtils.equals(cv.getValue(), ncv.getValue())) {
                    ConfigEvent ce = new ConfigEvent(cv.getKey(), ncv, cv);
                    logger.info(">>>>>>config changed: " + ce);
                    configChanged("SYNC", ce);
                }
            } catch (Exception e) {
                logger.error("failed to sync " + cv, e);
            }
        }
    }

    /**
     * Runs only after the first change event; when the executor's queue of 1000 tasks is full, the
     * re-read is dropped with a warning rather than blocking the caller.
     */
    public void syncCache(String key, ConfigContext context) {
        if (enableSync) {
            try {
                syncExecutor.submit(new SyncCacheTask(key, context));
            } catch (RejectedExecutionException e) {
                logger.warn("consistency sync task is rejected, key:" + key);
            }
        }
    }

    public void syncCache(String appkey, String group, String name, ConfigContext context) {
        if (enableSync) {
            try {
                syncExecutor.submit(new SyncGroupCacheTask(appkey, group, name, context));
            } catch (RejectedExecutionException e) {
                logger.warn("consistency sync task is rejected, name:" + name);
            }
        }
    }

    /**
     * Replaces the cached value only when the remote copy is newer. Example: local modify time 100
     * and remote 200 compare below zero, so remote is written; local 200 and remote 100 keep
     * local. ObjectUtils.compare ranks null below non-null, so a local value with no modify time
     * is always replaced. A remote null config over a non-null local value is stored through a
     * forced write rather than removed.
     */
    public synchronized void doSyncCache(String key, ConfigContext context) {
        try {
            ConfigValue remoteCacheConfig = configLoaderManager.get(key, context);
            ConfigValue localCacheConfig = loadedConfig.get(key);

            if (ConfigUtils.isNullConfig(remoteCacheConfig)) {
                if (!ConfigUtils.isNullConfig(localCacheConfig)) {
                    writeCache(key, remoteCacheConfig, true);
                }
            } else {
                if (ConfigUtils.isNullConfig(localCacheConfig)) {
                    writeCache(key, remoteCacheConfig, true);
                } else if (ObjectUtils.compare(localCacheConfig.getModifyTime(), remoteCacheConfig.getModifyTime()) < 0) {
                    writeCache(key, remoteCacheConfig, true);
                }
            }
        } catch (Exception e) {
            logger.warn("failed to consistency sync " + key, e);
        }
    }

    /**
     * Triple version of the same newest-wins rule, reading the local value from the triple cache.
     */
    public synchronized void doSyncCache(String appkey, String group, String name, ConfigContext context) {
        try {
            ConfigValue remoteCacheConfig = configLoaderManager.get(appkey, group, name, context);
            ConfigValue localCacheConfig = readCache(appkey, group, name);

            if (ConfigUtils.isNullConfig(remoteCacheConfig)) {
                if (!ConfigUtils.isNullConfig(localCacheConfig)) {
                    writeCache(appkey, group, name, remoteCacheConfig, true);
                }
            } else {
                if (ConfigUtils.isNullConfig(localCacheConfig)) {
                    writeCache(appkey, group, name, remoteCacheConfig, true);
                } else if (ObjectUtils.compare(localCacheConfig.getModifyTime(), remoteCacheConfig.getModifyTime()) < 0) {
                    writeCache(appkey, group, name, remoteCacheConfig, true);
                }
            }
        } catch (Exception e) {
            logger.warn("failed to consistency sync " + name + " from appkey: " + appkey + ", group: " + group, e);
        }
    }


    /**
     * Carries one flat-key re-read onto syncExecutor so the caller's read path does not wait for
     * the second remote call.
     */
    private class SyncCacheTask implements Runnable {
        private String key;
        private ConfigContext context;

        public SyncCacheTask(String key, ConfigContext context) {
            this.key = key;
            this.context = context;
        }

        @Override
        public void run() {
            doSyncCache(key, context);
        }
    }

    /**
     * Carries one triple re-read onto syncExecutor with the context of the read that scheduled it.
     */
    private class SyncGroupCacheTask implements Runnable {
        private String appkey;
        private String group;
        private String name;
        private ConfigContext context;

        public SyncGroupCacheTask(String appkey, String group, String name, ConfigContext context) {
            this.appkey = appkey;
            this.group = group;
            this.name = name;
            this.context = context;
        }

        @Override
        public void run() {
            doSyncCache(appkey, group, name, context);
        }
    }

    /**
     * Writes or deletes one value's file under persistDir: the flat key becomes the file name,
     * while a triple uses its separator-joined form. A null value deletes the file.
     */
    private class PersistTask implements Runnable {
        private String key;
        private String value;
        private String file;
        private String uniqueKey;

        public PersistTask(String key, String value) {
            this.key = key;
            this.uniqueKey = key;
            this.value = value;
            this.file = persistDir + "/" + key;
        }

        public PersistTask(String appkey, String group, String name, String value) {
            this.key = name;
            this.uniqueKey =  StringUtils.join(ConfigConstants.APPKEY_GROUP_SEPARATOR, appkey, group, name);
            this.value = value;
            this.file = persistDir + "/" + uniqueKey;
        }

        @Override
        public void run() {
            try {
                if (value == null) {
                    FileUtils.delete(file);
                } else {
                    // Secret-looking keys are tested by the bare key or name, and their values
                    // pass through CodecUtils.tryEncode before reaching disk.
                    if (KeyUtils.isSecretKey(key)) {
                        value = CodecUtils.tryEncode(value);
                    }
                    FileUtils.write(file, value);
                }
            } catch (Exception e) {
                logger.error("failed to persist key: " + uniqueKey, e);
                monitor.logEvent("Lion.PersistLastWorking.Failed", uniqueKey);
                // A missing file or directory triggers a new ensureAccess on persistDir so that
                // later tasks can write; this task itself is not retried.
                if(e instanceof FileNotFoundException && null != persistDir){
                    FileUtils.ensureAccess(persistDir);
                }
            }
        }
    }

    /**
     * Sleeps one upload interval, then uploads only if uploads are currently enabled, so both
     * settings are re-read every round. An interrupt during the sleep or between rounds ends the
     * loop.
     */
    private class UploadStatTask implements Runnable {
        /**
         * Extra 30 s added to the look-back window so consecutive windows overlap; with a 60000 ms
         * interval, values modified within the last 90000 ms qualify.
         */
        private int deltaMs = 30 * 1000;

        @Override
        public void run() {
            for (; ; ) {
                if (!Thread.interrupted()) {
                    try {
                        Thread.sleep(metaConfigManager.getUploadInterval());
                        if (metaConfigManager.isUploadEnabled()) {
                            uploadStat();
                        }
                    } catch (InterruptedException e) {
                        logger.info("lion stat upload task is interrupted");
                        break;
                    } catch (Exception e) {
                        logger.warn("lion stat upload error", e);
                    }
                } else {
                    break;
                }
            }
        }

        /**
         * Scans the flat-key cache for values with a source, a non-null value and a modify time
         * inside the window, and sends them in batches of the meta upload size. Example: size 50
         * and 120 matches gives posts of 50, 50 and a final 20.
         */
        private void uploadStat() {
            int intervalMs = metaConfigManager.getUploadInterval() + deltaMs;
            int size = 0;
            List<ConfigRecord> configRecords = new ArrayList<ConfigRecord>();
            long now = System.currentTimeMillis();
            for (Map.Entry<String, ConfigValue> configEntry : loadedConfig.entrySet()) {
                ConfigValue configValue = configEntry.getValue();
                if (configValue != null && configValue.getModifyTime() != null
                        && configValue.getModifyTime() > now - intervalMs
                        && configEntry.getValue().getSource() != null
                        && configEntry.getValue().getValue() != null) {
                    ConfigRecord configRecord = createRecord(configEntry.getKey(), configEntry.getValue());
                    configRecords.add(configRecord);
                    size++;
                    if (size >= metaConfigManager.getUploadSize()) {
                        upload(configRecords);
                        configRecords.clear();
                        size = 0;
                    }
                }
            }
            if (size > 0) {
                upload(configRecords);
            }
        }

        /**
         * The transaction is marked successful before the request and stays so on failure; HTTP
         * errors and exceptions are only logged. Each batch is posted as JSON to /uploadStat on a
         * server picked at random, and the transaction is completed in finally.
         */
        private void upload(List<ConfigRecord> configRecords) {
            MonitorTransaction t = monitor.newTransaction("Lion", "UploadStat");
            t.setStatus(Monitor.SUCCESS);
            t.addData("uploadSize" + configRecords.size());
            try {
                String uploadServer = metaConfigManager.getRandomUploadServer();
                String entity = JsonUtils.toJson(configRecords);
                HttpRequest request = HttpRequest.builder().host(uploadServer).path("/uploadStat").method(HttpRequest.POST).jsonEntity(entity).build();
                HttpResponse response = HttpClient.execute(request);
                if (response.isOK()) {
                    logger.info("uploaded " + configRecords.size() + " configs");
                } else {
                    logger.warn("failed to upload stats: " + response.getEntity());
                }
            } catch (Throwable e) {
                logger.warn("failed to upload stats: " + e.getMessage());
            } finally {
                t.complete();
            }
        }
    }
}
