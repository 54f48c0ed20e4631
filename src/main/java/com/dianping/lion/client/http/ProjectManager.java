/*
 * Keeps one project's configuration values in a ConfigsCache and decides which unit is fetched
 * from the server: the whole project, a data-source group or a single key, according to a batch
 * mode chosen from static meta lists. get serves from the cache and otherwise loads that unit
 * through the shared poll worker, whose GetCallback fills the cache. sync re-fetches every tracked
 * unit, and SyncCallback swaps in a freshly built cache and compares old and new to raise change
 * events. Polled changes go through polledConfigChange, which updates the cache and passes
 * ConfigEvents to the HttpConfigLoader, with extra handling for app-specific component keys and
 * arch component overrides. get and sync are synchronized on the instance, and get can raise the
 * mode from AUTO_KEY to AUTO_PROJECT.
 */
package com.dianping.lion.client.http;

import com.dianping.cat.Cat;
import com.dianping.lion.Environment;
import com.dianping.lion.client.ConfigEvent;
import com.dianping.lion.client.ConfigValue;
import com.dianping.lion.client.http.domain.AbstractPollCallBack;
import com.dianping.lion.client.http.domain.PollCallback;
import com.dianping.lion.client.http.domain.PollParams;
import com.dianping.lion.client.http.domain.PollTypeEnum;
import com.dianping.lion.client.log.Logger;
import com.dianping.lion.client.log.LoggerFactory;
import com.dianping.lion.client.meta.MetaConfigManager;
import com.dianping.lion.client.monitor.Monitor;
import com.dianping.lion.client.monitor.MonitorLoader;
import com.dianping.lion.client.monitor.MonitorTransaction;
import com.dianping.lion.client.util.CollectionUtils;
import com.dianping.lion.client.util.ConfigUtils;
import com.dianping.lion.client.util.KeyUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ProjectManager implements HttpConstants {
    private static Logger logger = LoggerFactory.getLogger(ProjectManager.class);

    private static String appName = Environment.getAppName();
    private static MetaConfigManager metaConfig = MetaConfigManager.getInstance();
    /**
     * These sets are built once, when the class loads, by splitting the comma-separated meta
     * values; getBatchMode reads them, together with the app name, to pick each project's mode.
     */
    private static Set<String> whiteProjects = CollectionUtils.newHashSet(metaConfig.getWhiteProjects().split(","));
    private static Set<String> blackProjects = CollectionUtils.newHashSet(metaConfig.getBlackProjects().split(","));
    private static Set<String> archProjects = CollectionUtils.newHashSet(metaConfig.getArchComponents().split(","));

    private String project;
    private HttpConfigLoader httpLoader;

    private ConfigsCache configsCache;

    /**
     * Always true here, and passed to every ConfigsCache this class creates.
     */
    private boolean oldVersion = true;
    /**
     * Holds one of the MODE_ constants from HttpConstants and decides which name (project, group
     * or key) serves as the cache and load unit in populate, getBatchModeKey, get and
     * generateNewConfigsCache.
     */
    private int batchMode;
    private PollWorker pollWorker;
    /**
     * One instance is shared by every sync call; its onSuccess replaces configsCache.
     */
    private PollCallback syncCallback = new SyncCallback();

    private Monitor monitor = MonitorLoader.getMonitor();

    public ProjectManager(String project, HttpConfigLoader httpLoader) {
        try {
            this.project = project;
            this.httpLoader = httpLoader;
            configsCache = new ConfigsCache(oldVersion);

            batchMode = getBatchMode(project);

            // This manager is handed to the PollManager only after project, loader, cache and mode
            // are already set.
            this.pollWorker = PollManager.getInstance().getPollWorker(this);
        } catch (Throwable e) {
            logger.error("Initialize ProjectManager Error!", e);
            // The error is logged and then rethrown, so the caller still sees the failure.
            throw e;
        }
    }

    private static boolean isSelfProject(String project) {
        return appName != null && appName.equals(project);
    }

    private static boolean isWhiteProject(String project) {
        return whiteProjects.contains(project);
    }

    private static boolean isBlackProject(String project) {
        return blackProjects.contains(project);
    }

    private static boolean isArchProject(String project) {
        return archProjects.contains(project);
    }

    private static boolean isDsProject(String project) {
        return "ds".equals(project);
    }

    public String getProject() {
        return project;
    }

    public void clear() {
        // The mode is recomputed from the static lists, which undoes any upgrade to AUTO_PROJECT;
        // emptying the cache makes later get calls load again.
        batchMode = getBatchMode(this.project);
        configsCache.clear();
    }

    /**
     * 填充poll参数
     */
    public void populate(PollParams params, boolean withTime) {
        // The keys of the release-id map are the batch-mode unit names, and each becomes one poll
        // entry carrying its release id, or 0 when withTime is false, as doSync passes.
        ConcurrentMap<String, Long> modifyTimes = configsCache.getReleaseIds();
        ConcurrentMap<String, String> conflictIds = configsCache.getConflictIds();
        switch (batchMode) {
            case MODE_PROJECT:
            case MODE_AUTO_PROJECT:
                for (String project : modifyTimes.keySet()) {
                    params.addProject(project, withTime ? modifyTimes.get(project) : 0);
                    params.addKeyToConflictId(project, conflictIds.get(project));
                }
                break;
            case MODE_GROUP:
                for (String group : modifyTimes.keySet()) {
                    params.addGroup(group, withTime ? modifyTimes.get(group) : 0);
                    params.addKeyToConflictId(group, conflictIds.get(group));
                }
                break;
            case MODE_KEY:
            case MODE_AUTO_KEY:
                for (String key : modifyTimes.keySet()) {
                    params.addKey(key, withTime ? modifyTimes.get(key) : 0);
                    params.addKeyToConflictId(key, conflictIds.get(key));
                }
                break;
            // An unknown mode adds nothing, so the params stay empty.
            default:
                break;
        }

    }

    /**
     * The checks run in order: "ds" wins over the black list, and the black list wins over self
     * and white, so a project on both the black and white lists gets KEY. Every other project
     * starts in AUTO_KEY and may be upgraded in get.
     */
    private int getBatchMode(String project) {
        if (isDsProject(project)) {
            logger.info(project + "'s batch mode is GROUP");
            return MODE_GROUP;
        } else if (isBlackProject(project)) {
            logger.info(project + "'s batch mode is KEY");
            return MODE_KEY;
        } else if (isSelfProject(project) || isWhiteProject(project)) {
            logger.info(project + "'s batch mode is PROJECT");
            return MODE_PROJECT;
        } else {
            logger.info(project + "'s batch mode is AUTO_KEY");
            return MODE_AUTO_KEY;
        }
    }

    /**
     * Maps a config key to its cache unit: in the PROJECT modes every key maps to this project, in
     * GROUP mode to KeyUtils.getDsGroup(key), and in the KEY modes to the key itself.
     */
    private String getBatchModeKey(String name) {
        switch (batchMode) {
            case MODE_PROJECT:
            case MODE_AUTO_PROJECT:
                return project;
            case MODE_GROUP:
                return KeyUtils.getDsGroup(name);
            default:
                return name;
        }
    }

    /**
     * 轮询到的配置发生变更，更新缓存并通知
     *
     * @param cv 变更的配置
     */
    public void polledConfigChange(ConfigValue cv) {
        String key = cv.getKey();
        String project = KeyUtils.getProjectFromKey(key);
        if (isSelfProject(project)) {
            // For this app's component-specific keys, the event key drops appName and one more
            // character; for example, appName "demo" and key "demo.a.b" become "a.b".
            if (KeyUtils.isProjectSpecificComponentKey(key)) {
                ConfigEvent ce = updateConfigAndGetEvent(cv);
                if (ce != null) {
                    key = key.substring(appName.length() + 1);
                    ce.setKey(key);
                    // When the app's value is a null config, the event's new value falls back to
                    // the loader's value for the shortened key. When there was no old value, the
                    // old value is taken from that key, so listeners see the change relative to
                    // the value that was in effect.
                    if (ConfigUtils.isNullConfig(cv)) {
                        ConfigValue wc = httpLoader.getFromCache(key);
                        if (!ConfigUtils.isNullConfig(wc)) {
                            ce.setConfigValue(wc);
                        }
                    } else if (ConfigUtils.isNullConfig(ce.getOldConfigValue())) {
                        ConfigValue owc = httpLoader.getFromCache(key);
                        if (!ConfigUtils.isNullConfig(owc)) {
                            ce.setOldConfigValue(owc);
                        }
                    }

                    httpLoader.configChanged(ce);
                }
            } else {
                ConfigEvent ce = updateConfigAndGetEvent(cv);
                if (ce != null) {
                    httpLoader.configChanged(ce);
                }
            }
        } else if (isArchProject(project)) {
            // For arch component projects the loader is checked for an app-prefixed override
            // "appName.key". If one exists, the polled value is only cached and no event is sent.
            ConfigValue pcv = httpLoader.getFromCache(appName + "." + key);
            if (ConfigUtils.isNullConfig(pcv)) {
                ConfigEvent ce = updateConfigAndGetEvent(cv);
                if (ce != null) {
                    httpLoader.configChanged(ce);
                }
            } else {
                updateToCache(cv);
            }
        } else {
            ConfigEvent ce = updateConfigAndGetEvent(cv);
            if (ce != null) {
                httpLoader.configChanged(ce);
            }
        }
    }

    /**
     * The value is read before and after the update so that ConfigUtils.configChanged can compare
     * the two; the last argument flags whether the incoming value is a null config. A null return
     * means no event, and every caller checks for it.
     */
    public ConfigEvent updateConfigAndGetEvent(ConfigValue cv) {
        ConfigValue owc = getFromCache(cv.getKey());
        updateToCache(cv);
        ConfigValue wc = getFromCache(cv.getKey());
        return ConfigUtils.configChanged(cv.getKey(), wc, owc, ConfigUtils.isNullConfig(cv));
    }

    public void updateToCache(ConfigValue cv) {
        configsCache.updateByConfigValue(getBatchModeKey(cv.getKey()), cv);
    }

    public ConfigValue getFromCache(String key) {
        return configsCache.getByKey(key, getBatchModeKey(key));
    }

    /**
     * 根据Key直接去Lion服务端查找配置，并缓存到本地
     */
    public synchronized ConfigValue get(String key) throws Exception {
        // A cache hit returns at once; only a null result goes on to loading.
        ConfigValue cv = getFromCache(key);
        if (cv != null) {
            return cv;
        }

        // Each mode loads its own unit, and only when that unit has not yet been loaded with
        // config.
        switch (batchMode) {
            case MODE_PROJECT:
                if (!configsCache.hasLoadedWithConfig(project)) {
                    logger.info("loading project: " + project);
                    load(project, MODE_PROJECT);
                }
                break;
            case MODE_GROUP:
                String group = KeyUtils.getDsGroup(key);
                if (!configsCache.hasLoadedWithConfig(group)) {
                    logger.info("loading group: " + group);
                    load(group, MODE_GROUP);
                }
                break;
            case MODE_KEY:
                if (!configsCache.hasLoadedWithConfig(key)) {
                    logger.info("loading key: " + key);
                    load(key, MODE_KEY);
                }
                break;
            case MODE_AUTO_KEY:
                if (!configsCache.hasLoadedWithConfig(key)) {
                    // AUTO_KEY loads keys one at a time until the cache's loaded size reaches the
                    // meta batch threshold; the mode then switches to AUTO_PROJECT, and the key is
                    // fetched by the project load below. With a threshold of 50, the first new key
                    // asked for after 50 loaded units triggers the switch.
                    if (configsCache.getLoadedSize() >= metaConfig.getBatchThreshold()) {
                        batchMode = MODE_AUTO_PROJECT;
                        logger.info(project + "'s batch mode upgraded to AUTO_PROJECT");
                        break;
                    }
                    load(key, MODE_KEY);
                }
                break;
            case MODE_AUTO_PROJECT:
                break;
            default:
                break;
        }
        // AUTO_PROJECT mode (including a fresh upgrade from AUTO_KEY) loads the whole project
        if (batchMode == MODE_AUTO_PROJECT) {
            if (!configsCache.hasLoadedWithConfig(project)) {
                // The cache is cleared with false before the whole-project load, so that load
                // starts from an emptied cache instead of the entries loaded key by key.
                configsCache.clear(false);
                load(project, MODE_PROJECT);
            }
        }

        // The value is read from the cache, which GetCallback fills, so it may still be null if
        // nothing was stored for the key.
        return getFromCache(key);
    }

    private void load(String name, int mode) throws Exception {
        // Each GET poll is wrapped in a monitor transaction. Its status stays SUCCESS unless an
        // exception occurs, in which case the status records the exception, which is rethrown. The
        // transaction is completed in finally.
        MonitorTransaction t = monitor.newTransaction("Lion.HTTP", "Get:" + name);
        t.setStatus(Monitor.SUCCESS);
        try {
            PollCallback callback = new GetCallback(name);
            PollParams params = new PollParams(name, mode);
            // The returned list is used only for counting and logging; the cache is filled by
            // GetCallback.onSuccess, not from this list.
            List<ConfigValue> configList = (List<ConfigValue>) pollWorker.get(params, callback);
            if (!CollectionUtils.isEmpty(configList)) {
                t.addData("configs", configList.size());
                logger.info("loaded " + configList.size() + " configs for " + name);
            } else {
                logger.info("loaded 0 config for " + name);
            }
        } catch (Exception e) {
            t.setStatus(e);
            logger.warn("failed to load config for: " + name + ", cause: " + e.getMessage());
            throw e;
        } finally {
            t.complete();
        }
    }

    /**
     * 全量同步项目/组Key内的配置
     */
    public synchronized void sync() {
        // Failures are logged and recorded on the transaction but not rethrown, so a failed sync
        // leaves the current cache in place.
        MonitorTransaction t = monitor.newTransaction("Lion.HTTP", "Sync:" + this.project);
        t.setStatus(Monitor.SUCCESS);
        try {
            logger.info("syncing project: " + this.project);
            List<ConfigValue> result = doSync();

            if (!CollectionUtils.isEmpty(result)) {
                t.addData("configs", result.size());
                logger.info("synced project: " + this.project + ", loaded " + result.size() + " configs");
            } else {
                logger.warn("synced project: " + this.project + ", loaded 0 config");
            }
        } catch (Exception e) {
            t.setStatus(e);
            logger.error("failed to sync project: " + this.project, e);
        } finally {
            t.complete();
        }
    }

    private List<ConfigValue> doSync() throws Exception {
        PollParams params = new PollParams();
        populate(params, false);
        // Nothing has been tracked yet, so nothing is polled, and sync logs zero configs.
        if (params.isEmpty()) {
            return null;
        }
        return pollWorker.get(params, syncCallback);
    }

    /**
     * 采用全新替换的方法更新配置Map，使已删除的配置在新配置中清除
     */
    private void syncConfigs(List<ConfigValue> configList) throws Exception {
        // A null or empty list leaves the current cache untouched, so such a result never wipes
        // the configs.
        if (!CollectionUtils.isEmpty(configList)) {
            ConfigsCache oldCache = configsCache;

            // The new cache starts from the release ids given by generateNotFoundReleaseIds, with
            // empty config and conflict-id maps, and it is filled completely before it is
            // assigned.
            ConcurrentMap<String, Long> newModifyTimes = configsCache.generateNotFoundReleaseIds();
            ConfigsCache newCache = new ConfigsCache(new ConcurrentHashMap<String, ConfigValue>(),
                    newModifyTimes, new ConcurrentHashMap<String, String>(), oldVersion);
            generateNewConfigsCache(configList, newCache);

            configsCache = newCache;
            // The comparison runs after the swap, so a listener that reads back through
            // getFromCache already sees the new values.
            compareConfigs(newCache, oldCache);
        }
    }

    private void generateNewConfigsCache(List<ConfigValue> configList, ConfigsCache newCache) {
        switch (batchMode) {
            case MODE_PROJECT:
            case MODE_AUTO_PROJECT:
                newCache.updateByConfigValues(project, configList);
                break;
            case MODE_GROUP:
                for (ConfigValue cv : configList) {
                    String group = KeyUtils.getDsGroup(cv.getKey());
                    newCache.updateByConfigValue(group, cv);
                }
                break;
            case MODE_KEY:
            case MODE_AUTO_KEY:
                for (ConfigValue cv : configList) {
                    newCache.updateByConfigValue(cv.getKey(), cv);
                }
                break;
            default:
                break;
        }
    }

    private void compareConfigs(ConfigsCache newCache, ConfigsCache oldCache) throws Exception {
        // The keys of the config maps are split into added, removed and common sets. For example,
        // with old {a,b} and new {b,c}, c is added, a is removed and b is compared.
        Set<String> newKeys = new HashSet<String>(newCache.getConfigs().keySet());
        Set<String> oldKeys = new HashSet<String>(oldCache.getConfigs().keySet());

        Set<String> commonKeys = new HashSet<String>(newKeys);
        commonKeys.retainAll(oldKeys);

        newKeys.removeAll(commonKeys);
        oldKeys.removeAll(commonKeys);

        for (String key : newKeys) {
            ConfigValue cv = newCache.getConfigs().get(key);
            ConfigValue owc = oldCache.getByKey(cv.getKey(), getBatchModeKey(cv.getKey()));
            ConfigValue wc = newCache.getByKey(cv.getKey(), getBatchModeKey(cv.getKey()));

            syncedConfigChange(cv.getKey(), wc, owc);
        }

        for (String key : oldKeys) {
            ConfigValue ocv = oldCache.getConfigs().get(key);
            ConfigValue owc = oldCache.getByKey(ocv.getKey(), getBatchModeKey(ocv.getKey()));
            ConfigValue wc = newCache.getByKey(ocv.getKey(), getBatchModeKey(ocv.getKey()));

            // Removed keys are passed with fallback true.
            syncedConfigChange(ocv.getKey(), wc, owc, true);
        }

        for (String key : commonKeys) {
            ConfigValue cv = newCache.getConfigs().get(key);
            ConfigValue ocv = oldCache.getConfigs().get(key);
            ConfigValue owc = oldCache.getByKey(cv.getKey(), getBatchModeKey(cv.getKey()));
            ConfigValue wc = newCache.getByKey(cv.getKey(), getBatchModeKey(cv.getKey()));

            // For common keys, no event is sent when ConfigUtils.configChanged returns null.
            syncedConfigChange(ocv.getKey(), wc, owc);
        }
    }

    public void syncedConfigChange(String key, ConfigValue wc, ConfigValue owc) throws Exception {
        syncedConfigChange(key, wc, owc, false);
    }

    /**
     * Follows the same rules as polledConfigChange, but works on values already taken from the
     * caches and does not write to the cache; for an arch project with an app-prefixed override,
     * no event is sent.
     */
    public void syncedConfigChange(String key, ConfigValue wc, ConfigValue owc, boolean fallback) throws Exception {
        String project = KeyUtils.getProjectFromKey(key);
        if (isSelfProject(project)) {
            if (KeyUtils.isProjectSpecificComponentKey(key)) {
                ConfigEvent ce = ConfigUtils.configChanged(key, wc, owc, fallback);
                if (ce != null) {
                    key = key.substring(appName.length() + 1);
                    ce.setKey(key);
                    if (ConfigUtils.isNullConfig(wc)) {
                        ConfigValue componentValue = httpLoader.getFromCache(key);
                        if (!ConfigUtils.isNullConfig(componentValue)) {
                            ce.setConfigValue(componentValue);
                        }
                    } else if (ConfigUtils.isNullConfig(owc)) {
                        ConfigValue oldComponentValue = httpLoader.getFromCache(key);
                        if (!ConfigUtils.isNullConfig(oldComponentValue)) {
                            ce.setOldConfigValue(oldComponentValue);
                        }
                    }
                    httpLoader.configChanged(ce);
                }
            } else {
                ConfigEvent ce = ConfigUtils.configChanged(key, wc, owc, fallback);
                if (ce != null) {
                    httpLoader.configChanged(ce);
                }
            }
        } else if (isArchProject(project)) {
            ConfigValue pcv = httpLoader.getFromCache(appName + "." + key);
            if (ConfigUtils.isNullConfig(pcv)) {
                ConfigEvent ce = ConfigUtils.configChanged(key, wc, owc, fallback);
                if (ce != null) {
                    httpLoader.configChanged(ce);
                }
            }
        } else {
            ConfigEvent ce = ConfigUtils.configChanged(key, wc, owc, fallback);
            if (ce != null) {
                httpLoader.configChanged(ce);
            }
        }
    }

    /**
     * Bound to one unit name. onFailed logs a monitor event and marks the remote failure for that
     * name in the cache, while onSuccess stores the list under the name and logs any error instead
     * of throwing it.
     */
    public class GetCallback extends AbstractPollCallBack<List<ConfigValue>> {
        private String name;

        public GetCallback(String name) {
            this.name = name;
        }

        @Override
        public void onFailed() {
            Cat.logEvent("LionGetFailed", "GetCallback_OnFailed_" + name);
            logger.warn("get config : {} failed.", name);

            configsCache.remoteAccessFailed(name);
        }

        @Override
        public void onSuccess(List<ConfigValue> configList) {
            try {

                // Writes to whatever configsCache the field holds when the callback runs.
                configsCache.updateByConfigValues(name, configList);

            } catch (Throwable e) {
                logger.error("failed to update configs for " + name, e);
            }
        }

        @Override
        public PollTypeEnum getPollType() {
            return PollTypeEnum.GET;
        }

    }


    /**
     * Its onSuccess runs syncConfigs, which replaces the cache and raises events; errors are only
     * logged.
     */
    public class SyncCallback extends AbstractPollCallBack<List<ConfigValue>> {

        @Override
        public void onSuccess(List<ConfigValue> configList) {
            try {
                syncConfigs(configList);
            } catch (Throwable e) {
                logger.error("failed in sync callback", e);
            }
        }

        @Override
        public PollTypeEnum getPollType() {
            return PollTypeEnum.SYNC;
        }

    }

}
