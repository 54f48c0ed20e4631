/*
 * Keeps named file configs for one appkey in memory, loading each on first read from the server
 * and falling back to a copy on disk, then keeping them current through long polling. doGet serves
 * the cache; on a miss it runs loadRemote, whose FileConfigGetCallback fills loadedConfig, and
 * runs loadLocal if that throws. writeCache checks the SHA-256 of incoming text before storing it
 * and mirrors each accepted value to a file under persistDir. createLongPollFuture reports every
 * cached key, and FileConfigLongPollCallback applies changes and notifies each changed key's
 * listeners.
 */
package com.dianping.lion.client.fileconfig;

import com.dianping.cat.Cat;
import com.dianping.lion.client.ConfigEvent;
import com.dianping.lion.client.ConfigListener;
import com.dianping.lion.client.ConfigValue;
import com.dianping.lion.client.LionException;
import com.dianping.lion.client.http.domain.AbstractPollCallBack;
import com.dianping.lion.client.http.domain.PollCallback;
import com.dianping.lion.client.http.domain.PollFuture;
import com.dianping.lion.client.http.domain.PollTypeEnum;
import com.dianping.lion.client.http.node.NodeLocator;
import com.dianping.lion.client.http.node.NodeManager;
import com.dianping.lion.client.log.Logger;
import com.dianping.lion.client.log.LoggerFactory;
import com.dianping.lion.client.meta.MetaConfigManager;
import com.dianping.lion.client.monitor.Monitor;
import com.dianping.lion.client.monitor.MonitorLoader;
import com.dianping.lion.client.monitor.MonitorTransaction;
import com.dianping.lion.client.util.CollectionUtils;
import com.dianping.lion.client.util.ConfigFuture;
import com.dianping.lion.client.util.ConfigUtils;
import com.dianping.lion.client.util.FileUtils;
import com.dianping.lion.client.util.NamedThreadFactory;
import com.dianping.lion.client.util.RunnableConfigListener;
import com.dianping.lion.client.util.StringUtils;
import org.apache.curator.shaded.com.google.common.base.Charsets;
import com.google.common.collect.Maps;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class FileConfigManager {

    protected Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Shared by every instance; its poll timeout bounds how long doGet waits on another thread's
     * load.
     */
    private static MetaConfigManager metaConfigManager = MetaConfigManager.getInstance();
    /**
     * One thread shared by all instances: listeners registered without an executor run here one at
     * a time, in submission order.
     */
    private static ExecutorService keyExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("lion-fileconfig-listener", true));
    private static Monitor monitor = MonitorLoader.getMonitor();
    /**
     * Key to the last accepted value, placeholders included: release id -1 when the server had no
     * entry, -2 after a failed get or a disk read. Every key here is sent in the next long poll.
     */
    private Map<String, ConfigValue> loadedConfig = new ConcurrentHashMap<String, ConfigValue>();
    /**
     * Loads in progress, one per key, so concurrent misses on a key share one remote load.
     */
    private ConcurrentMap<String, ConfigFuture> configFutures = new ConcurrentHashMap<String, ConfigFuture>();
    /**
     * Per key, each listener and the executor its callbacks run on.
     */
    private ConcurrentMap<String, ConcurrentMap<ConfigListener, ExecutorService>> keyListenersMap = new ConcurrentHashMap<String, ConcurrentMap<ConfigListener, ExecutorService>>();
    private String appkey;
    private FileConfigPollWorker pollWorker;
    private FileConfigLongPollCallback fileConfigLongPollCallback = new FileConfigLongPollCallback();
    private String persistDir;

    private static ConcurrentHashMap<String, FileConfigManager> fileConfigManagerCache = new ConcurrentHashMap<String, FileConfigManager>();

    private FileConfigManager(String appkey) {
        this.appkey = appkey;
        try {
            initPersistInfo();
            pollWorker = new FileConfigPollWorker(this);
            NodeLocator locator = NodeManager.getInstance().getNodeLocator(appkey);
            pollWorker.setLocator(locator);
        } catch (Throwable e) {
            // Any failure is logged and rethrown, so createInstance stores no half-built manager.
            logger.error("Initialize FileConfigManager Error!", e);
            throw e;
        }
    }

    /**
     * Synchronized, so the look-up-then-create can't build two managers for one appkey; a failing
     * constructor leaves the cache unchanged and the next call tries again.
     */
    public static synchronized FileConfigManager createInstance(String appkey) {
        FileConfigManager manager = fileConfigManagerCache.get(appkey);
        if (null == manager) {
            manager = new FileConfigManager(appkey);
            fileConfigManagerCache.putIfAbsent(appkey, manager);
        }
        return manager;
    }

    private void initPersistInfo() {
        String persistRoot = "/data/appdatas/lion/fileConfig";
        // Each key is kept in its own file, named after the key as given, under a directory per
        // appkey.
        persistDir = persistRoot + "/" + appkey;
        FileUtils.ensureAccess(persistDir);
    }

    private String getFileOfKey(String key) {
        return persistDir + "/" + key;
    }

    /**
     * Returns the cached text, or loads it once per key when missing. The first thread to miss
     * registers a future, tries the server and then the disk copy, and publishes the result;
     * threads missing at the same time wait on that future up to the poll timeout. Any exception
     * from that wait, timeout included, becomes a LionException.
     */
    protected String doGet(String key) {
        ConfigValue configValue = readCache(key);
        if (configValue == null) {
            ConfigFuture future = new ConfigFuture<ConfigValue>(key);
            ConfigFuture<ConfigValue> existingFuture = configFutures.putIfAbsent(key, future);
            if (existingFuture != null) {
                try {
                    configValue = existingFuture.get(metaConfigManager.getPollTimeout(),
                            TimeUnit.MILLISECONDS);
                } catch (ExecutionException e) {
                    throw new LionException(e.getCause());
                } catch (Exception e) {
                    throw new LionException(e);
                }
            } else {
                try {
                    loadRemote(key);
                    // loadRemote writes nothing to the cache itself; any value comes from the
                    // callback passed to pollWorker.get, so it is re-read here.
                    configValue = readCache(key);
                    future.setResult(configValue);
                } catch (Throwable loadRemoteException) {
                    // Reached only when loadRemote throws; the disk copy then stands in for the
                    // server.
                    try {
                        loadLocal(key);
                        configValue = readCache(key);
                        future.setResult(configValue);
                    } catch (Throwable loadLocalException) {
                        // The failure becomes the future's result before the exception is rethrown
                        // to this caller.
                        future.setResult(loadLocalException);
                        throw new LionException(loadLocalException);
                    }
                } finally {
                    // Removed on every path, so a later miss starts a new load rather than reusing
                    // this one.
                    configFutures.remove(key);
                }
            }
        }
        return configValue != null ? configValue.getValue() : null;
    }

  /**
   * Fetches one key through the poll worker under a monitor transaction that stays successful
   * unless an exception occurs; exceptions are rethrown so doGet can fall back to disk.
   */
  private void loadRemote(String name) throws Exception {
        MonitorTransaction t = monitor.newTransaction("Lion.HTTP", "Get FileConfig:" + name);
        t.setStatus(Monitor.SUCCESS);
        try {
            PollCallback callback = new FileConfigGetCallback(name);
            FileConfigPollParams params = new FileConfigPollParams(appkey, name);
            List<ConfigValue> configList = pollWorker.get(params, callback);
            if (!CollectionUtils.isEmpty(configList)) {
                t.addData("configs", configList.size());
                logger.info("loaded " + configList.size() + " file configs for " + name);
            } else {
                logger.warn("loaded 0 file config for " + name);
            }
        } catch (Exception e) {
            t.setStatus(e);
            logger.warn("failed to load remote file config for: " + name + ", cause: "
                    + e.getMessage());
            throw e;
        } finally {
            t.complete();
        }
    }

    /**
     * Passes the disk copy through writeCache like a server value, which also writes it back to
     * the same file.
     */
    private void loadLocal(String name) throws Exception {
        writeCache(name, readConfigPersist(name));
    }

    /**
     * Stores cv and returns an event only if the stored value differs from the old one. If
     * writeCache rejected cv, both cache reads return the same object and the result is null; a
     * hash equal to the old one also gives null.
     */
    public ConfigEvent updateConfigAndGetEvent(ConfigValue cv) {
        ConfigValue owc = readCache(cv.getKey());
        writeCache(cv.getKey(), cv);
        ConfigValue wc = readCache(cv.getKey());
        if (wc != owc && !notChanged(wc, owc)) {
            return new ConfigEvent(cv.getKey(), wc, owc);
        }
        return null;
    }

    public boolean notChanged(ConfigValue wc, ConfigValue owc) {
        // Two null configs (per ConfigUtils.isNullConfig) count as unchanged, and a null against a
        // non-null as changed; otherwise the SHA-256 strings decide.
        if (ConfigUtils.isNullConfig(wc)) {
            return ConfigUtils.isNullConfig(owc);
        } else {
            if (ConfigUtils.isNullConfig(owc)) {
                return false;
            }
        }
        return wc.getSha256().equals(owc.getSha256());
    }

    public void addConfigListener(String key, ConfigListener configListener) {
    
        addConfigListener(key, configListener, keyExecutor);
    }

    /**
     * A listener already registered for the key keeps its first executor, and a null executor
     * means keyExecutor. The closing doGet puts the key into loadedConfig, the only source
     * createLongPollFuture polls, so a listener on an unread key would otherwise never fire.
     */
    public void addConfigListener(String key, ConfigListener configListener,
                                  ExecutorService executor) {
        ConcurrentMap<ConfigListener, ExecutorService> keyListeners = keyListenersMap.get(key);
        if (keyListeners == null) {
            // putIfAbsent followed by a re-read keeps one map per key when two threads register at
            // once.
            keyListenersMap.putIfAbsent(key, new ConcurrentHashMap<ConfigListener, ExecutorService>());
            keyListeners = keyListenersMap.get(key);
        }
        keyListeners.putIfAbsent(configListener, (executor == null ? keyExecutor : executor));
        doGet(key);
    }

    /**
     * The key stays in loadedConfig and is still polled after its last listener is removed.
     */
    public void removeConfigListener(String key, ConfigListener configListener) {
        ConcurrentMap<ConfigListener, ExecutorService> keyListeners = keyListenersMap.get(key);
        if (keyListeners != null) {
            keyListeners.remove(configListener);
        }
    }


    private ConfigValue readCache(String key) {
        return loadedConfig.get(key);
    }

    /**
     * Stores newConfig unless its text fails the SHA-256 check, then mirrors it to disk. If the
     * hash equals the cached one, the cached text is copied into newConfig. If the hash is new,
     * ConfigUtils.getSha256ByBase64 of the text's UTF-8 bytes must equal it; otherwise nothing
     * changes. With no hash, the value is stored unchecked. A null newConfig stores an empty
     * placeholder with id -1 and deletes the file.
     */
    private void writeCache(String key, ConfigValue newConfig) {
        boolean newConfigShaMatch = true;
        if (newConfig != null) {
            String sha = newConfig.getSha256();
            if (sha != null) {
                ConfigValue oldValue = readCache(key);
                if (oldValue != null && sha.equals(oldValue.getSha256())) {
                    logger.info("newConfig sha256 not changed, key=" + key);
                    newConfig.setValue(oldValue.getValue());
                } else {
                    String newValue = newConfig.getValue();
                    if (newValue == null
                            || !sha.equals(ConfigUtils.getSha256ByBase64(newValue.getBytes(Charsets.UTF_8)))) {
                        logger.error("check newConfig value not match sha256, key=" + key);
                        newConfigShaMatch = false;
                    }
                }
            }
        } else {
            newConfig = new ConfigValue(key, null, null);
            newConfig.setReleaseId(-1L);
        }
        if (newConfigShaMatch) {
            loadedConfig.put(key, newConfig);
            writeConfigPersist(key,newConfig.getValue());
        }
    }

    /**
     * Builds a value from the disk copy with source LOCAL and release id -2; a missing file is
     * logged and gives null content, so doGet returns null; other read errors propagate.
     */
    private ConfigValue readConfigPersist(String key) throws Exception {
        String content = null;
        try {
            String file = getFileOfKey(key);
            logger.info("load from persist file " + file);
            content = FileUtils.read(file);
        } catch (FileNotFoundException e) {
            logger.error("persist file not found for file config: " + key);
        }
        ConfigValue config = new ConfigValue(key, content, "LOCAL");
        config.setReleaseId(-2L);
        return config;
    }

    /**
     * Write errors are logged and swallowed, so the in-memory update stands even when the disk
     * write fails; a null value deletes the file.
     */
    private void writeConfigPersist(String key, String value) {
        try {
            String file = getFileOfKey(key);
            if (value == null) {
                FileUtils.delete(file);
            } else {
                FileUtils.write(file, value);
            }
        } catch (Exception e) {
            logger.error("failed to write persist file for file config: " + key, e);
        }
    }


    /**
     * Submits a RunnableConfigListener per listener to its executor and returns without waiting;
     * listeners sharing keyExecutor run one after another.
     */
    private void notifyKeyListeners(ConfigEvent configEvent) {
        ConcurrentMap<ConfigListener, ExecutorService> keyListeners = keyListenersMap.get(configEvent
                .getKey());
        if (keyListeners != null) {
            for (Map.Entry<ConfigListener, ExecutorService> entry : keyListeners.entrySet()) {
                logger.info(entry.getValue() + " submit " + entry.getKey());
                entry.getValue().submit(new RunnableConfigListener(entry.getKey(), configEvent));
            }
        }
    }

    /**
     * Builds the long poll request from every cached key, or returns null when nothing is cached.
     * Example: cache {a: release 5, sha s, no conflict id} gives keys {a=5}, keyToSha256 {a=s} and
     * an empty keyToConflictId.
     */
    public PollFuture createLongPollFuture() {
        if (CollectionUtils.isNotEmpty(loadedConfig.entrySet())) {
            FileConfigPollParams params = new FileConfigPollParams(appkey);
            Map<String, String> keyToSha256 = Maps.newHashMap();
            Map<String, String> keyToConflictId = Maps.newHashMap();
            for (String key : loadedConfig.keySet()) {
                ConfigValue loadedValue = loadedConfig.get(key);

                params.addKey(key, loadedValue.getReleaseId());

                if (loadedValue.getSha256() != null)
                    keyToSha256.put(key, loadedValue.getSha256());

                if (StringUtils.isNotEmpty(loadedValue.getConflictId()))
                    keyToConflictId.put(key, loadedValue.getConflictId());
            }

            params.setKeyToSha256(keyToSha256);
            params.setKeyToConflictId(keyToConflictId);

            return new PollFuture(params, fileConfigLongPollCallback);
        }
        return null;
    }

    public String describeConfigValue(ConfigValue cv) {
        StringBuilder buf = new StringBuilder(128);
        buf.append("ConfigResult[key=").append(cv.getKey()).append(",source=").append(cv.getSource())
                .append(",releaseId=").append(cv.getReleaseId()).append(",sha256=").append(cv.getSha256())
                .append(",modifyTime=").append(cv.getModifyTime()).append("]");
        return buf.toString();
    }

    /**
     * Applies long-polled changes to the cache and notifies the listeners of keys whose hash
     * changed; each change is handled on its own, so one failure is logged and the rest still
     * apply.
     */
    public class FileConfigLongPollCallback extends AbstractPollCallBack<List<ConfigValue>> {

        @Override
        public void onSuccess(List<ConfigValue> configChanges) {
            for (ConfigValue cv : configChanges) {
                logger.info("long polled file config change: " + describeConfigValue(cv));
                try {
                    ConfigEvent ce = updateConfigAndGetEvent(cv);
                    if (ce != null) {
                        notifyKeyListeners(ce);
                    }
                } catch (Exception e) {
                    logger.warn(
                            "failed to process file config change: " + describeConfigValue(cv),
                            e);
                }
            }
        }

        @Override
        public PollTypeEnum getPollType() {
            return PollTypeEnum.LONG;
        }
    }

    /**
     * Receives the result of the first fetch of one name, as started by loadRemote.
     */
    public class FileConfigGetCallback extends AbstractPollCallBack<List<ConfigValue>> {

        private String name;

        public FileConfigGetCallback(String name) {
            this.name = name;
        }

        /**
         * Puts a placeholder with release id -2 straight into loadedConfig, skipping writeCache,
         * so the disk file is kept and the key joins the next long poll.
         */
        @Override
        public void onFailed() {
            Cat.logEvent("LionGetFailed", "FileConfigGetCallback_OnFailed_" + name);
            ConfigValue newConfig = new ConfigValue(name, null, null);
            newConfig.setReleaseId(-2L);
            loadedConfig.put(name, newConfig);
        }

        /**
         * Only entries whose key equals name are stored; if none match, writeCache(null) stores
         * the -1 placeholder and deletes the disk file. Errors are logged, not thrown.
         */
        @Override
        public void onSuccess(List<ConfigValue> configList) {
            try {
                boolean configFound = false;
                if (!CollectionUtils.isEmpty(configList)) {
                    for (ConfigValue cv : configList) {
                        if (name.equals(cv.getKey())) {
                            writeCache(name, cv);
                            configFound = true;
                        }
                    }
                }
                if (!configFound) {
                    writeCache(name, null);
                }
            } catch (Throwable e) {
                logger.error("failed to update file config for " + name, e);
            }
        }

        @Override
        public PollTypeEnum getPollType() {
            return PollTypeEnum.GET;
        }
    }
}
