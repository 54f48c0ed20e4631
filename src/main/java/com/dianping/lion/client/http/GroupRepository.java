/*
 * Keeps the configuration of one group of a project in a cache held by the inner
 * RemotePollService, loading it through a LongPollWorker on a cache miss and replacing the whole
 * cache on sync. The batch mode chosen at construction decides the cache item a key is stored
 * under and the namespaces that are polled: the whole project, the group, or each key alone.
 * Long-poll results arrive through updateCache and remoteAccessFailed, while polledConfigChange
 * applies a single changed value, builds a ConfigEvent and hands it to the shared
 * ConfigRepositoryManager. sync fetches every loaded item again, swaps in a new cache and compares
 * old and new contents to fire events through syncedConfigChange; default-group changes are also
 * passed on as events to child groups that have no value of their own.
 */
package com.dianping.lion.client.http;

import com.dianping.lion.Environment;
import com.dianping.lion.client.ConfigEvent;
import com.dianping.lion.client.ConfigRepositoryManager;
import com.dianping.lion.client.ConfigValue;
import com.dianping.lion.client.LionException;
import com.dianping.lion.client.http.domain.AbstractPollCallBack;
import com.dianping.lion.client.http.domain.PollCallback;
import com.dianping.lion.client.http.domain.PollParamsV2;
import com.dianping.lion.client.http.domain.PollTypeEnum;
import com.dianping.lion.client.log.Logger;
import com.dianping.lion.client.log.LoggerFactory;
import com.dianping.lion.client.monitor.Monitor;
import com.dianping.lion.client.monitor.MonitorLoader;
import com.dianping.lion.client.monitor.MonitorTransaction;
import com.dianping.lion.client.util.CollectionUtils;
import com.dianping.lion.client.util.ConfigUtils;
import com.dianping.lion.client.util.KeyUtils;
import com.dianping.lion.client.util.NamespaceUtils;
import com.dianping.lion.common.constants.BatchMode;
import com.dianping.lion.common.constants.ConfigConstants;
import com.dianping.lion.common.dto.ConfigNotification;
import com.dianping.lion.common.dto.PollNamespace;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 维护一个project下某个group的配置信息
 *
 */
public class GroupRepository {

    private static Logger logger = LoggerFactory.getLogger(GroupRepository.class);
    /**
     * Name of the running application, read once for all instances; it prefixes component keys in
     * the self project and override keys in arch projects.
     */
    private static String appName = Environment.getAppName();
    /**
     * Shared manager that receives every ConfigEvent fired here and locates other projects'
     * repositories for cross-project cache reads.
     */
    private static ConfigRepositoryManager repositoryManager = ConfigRepositoryManager.getInstance();
    private String project;
    private String group;
    private String namespace;
    // 同步时整体替换，用volatile保证可见性
    private volatile RemotePollService remotePollService;
    /**
     * One of HttpConstants MODE_PROJECT, MODE_GROUP or MODE_KEY; it picks the cache item for each
     * key (getBatchModeKey, findCorrectItem, mergeFromRemote) and how poll namespaces are built.
     */
    private int batchMode;
    private ProjectRepository projectRepository;
    private LongPollWorker pollWorker;
    /**
     * A single callback instance reused by every sync; its onSuccess applies only notifications
     * for this group.
     */
    private PollCallback syncCallback = new SyncCallback();
    private Monitor monitor = MonitorLoader.getMonitor();

    public GroupRepository(String group, ProjectRepository projectRepository) {
        this.projectRepository = projectRepository;
        this.project = projectRepository.getProject();
        this.group = group;
        // The combined namespace is used only in monitor transaction names and log lines in this
        // class.
        this.namespace = ConfigConstants.assembleNamespace(project, group);

        this.batchMode = getBatchMode(project, group);
        this.remotePollService = new RemotePollService();
        // This repository is passed out while the constructor is still running; every field above,
        // including batchMode and remotePollService, is already set by then.
        this.pollWorker = PollManager.getInstance().getPollWorker(this);
    }

    /**
     * 根据项目的特征选择相应的批量模式.
     * 非ds项目的默认group按project批量(1)，其中黑名单项目按key批量(4)，其余按group批量(2)
     */
    private int getBatchMode(String project, String group) {
        if (!NamespaceUtils.isDsProject(project) && ConfigConstants.isDefaultGroup(group)) {
            if (NamespaceUtils.isBlackProject(project)) {
                return HttpConstants.MODE_KEY;
            }
            return HttpConstants.MODE_PROJECT;
        } else {
            return HttpConstants.MODE_GROUP;
        }
    }

    /**
     * 获取应用名称
     */
    public String getProject() {
        return project;
    }

    /**
     * 获取组名
     */
    public String getGroup() {
        return group;
    }

    /**
     * 获取命名空间
     */
    public String getNamespace() {
        return namespace;
    }

    /**
     * 获取key对应的多环境value
     */
    public synchronized ConfigValue get(String name) throws Exception {
        // Synchronized on the repository, so get, getConfigs and sync never overlap; a cache miss
        // here triggers a remote load before returning.
        return remotePollService.get(name);
    }

    /**
     * 获取所有config
     */
    public synchronized List<ConfigValue> getConfigs() throws Exception {
        // 只有key批量才不支持直接获取当前namespace全部配置
        if (batchMode == HttpConstants.MODE_KEY && ConfigConstants.isDefaultGroup(group)) {
            // loadConfigs has no MODE_KEY branch, so a key-batched cache only ever holds keys read
            // one at a time. Because getBatchMode gives MODE_KEY only to default groups, the group
            // test holds whenever the mode test does.
            throw new LionException(String.format("appkey [%s] group [%s] not support batch get configs", project, group));
        }

        return remotePollService.getConfigs();
    }

    /**
     * 从cache从获取key的配置
     */
    public ConfigValue getCache(String key) {
        // Not synchronized; it reads through whichever RemotePollService the volatile field holds,
        // so it may see the cache from just before or just after a sync swap.
        return this.remotePollService.getFromCache(key);
    }

    public void updateCache(PollNamespace originPollNamespace, ConfigNotification notification) {
        // Maps the notification to the cache item it belongs to, then hands its configs to the
        // current cache under that item.
        String item = findCorrectItem(originPollNamespace, notification);

        List<ConfigValue> remoteConfigs = notification.getConfigs();
        this.remotePollService.updateConfigs(item, remoteConfigs);
    }

    private String findCorrectItem(PollNamespace originPollNamespace, ConfigNotification notification) {
        // The item must match how the cache was keyed: the notification's appkey in project mode,
        // its group in group mode, and the key name from the polled namespace otherwise. For
        // example, in group mode with group "g", item is "g".
        String item = "";
        switch (this.batchMode) {
            case HttpConstants.MODE_PROJECT:
                item = notification.getAppkey();
                break;
            case HttpConstants.MODE_GROUP:
                item = notification.getGroup();
                break;
            default:
                item = originPollNamespace.getName();
        }
        return item;
    }

    public void remoteAccessFailed(PollNamespace originPollNamespace, ConfigNotification notification) {
        String item = findCorrectItem(originPollNamespace, notification);
        // Uses the same item resolution as updateCache, so the failure is recorded against the
        // item that was polled.
        this.remotePollService.remoteAccessFailed(item);
    }

    public void assembleLongPollParams(PollParamsV2 pollParams) {
        // withTime true sends each namespace with its stored release id, unlike doSync, which
        // sends 0L.
        this.remotePollService.assemblePollParams(pollParams, true);
    }

    public synchronized void sync() {
        // used for monitor
        MonitorTransaction t = this.monitor.newTransaction("Lion.HTTP", "Sync:" + this.namespace);
        // The status starts as success and is replaced only if doSync throws.
        t.setStatus(Monitor.SUCCESS);

        try {
            logger.info("syncing namespace: " + this.namespace);
            List<ConfigNotification> result = doSync();
            // size adds up the configs of every returned notification, including those for other
            // groups that SyncCallback skips; for example, notifications with 3 and 0 configs give
            // 5 only if another carries 2.
            if (!CollectionUtils.isEmpty(result)) {
                int size = 0;
                for (ConfigNotification notification : result) {
                    if (!CollectionUtils.isEmpty(notification.getConfigs())) {
                        size = size + notification.getConfigs().size();
                    }
                }
                t.addData("configs", size);
                logger.info("synced project: " + this.project + ", loaded " + size + " configs");
            } else {
                logger.warn("synced project: " + this.project + ", loaded 0 config");
            }
        } catch (Exception e) {
            // Failures are recorded on the transaction and logged but not rethrown, so a failed
            // sync leaves the current cache in place.
            t.setStatus(e);
            logger.error("failed to sync project: " + this.project, e);
        } finally {
            t.complete();
        }
    }

    private List<ConfigNotification> doSync() throws Exception {
        PollParamsV2 params = new PollParamsV2();
        // Namespaces come from the release-id keys of the current cache, so only items that were
        // loaded before are synced, each sent with 0L instead of its release id.
        this.remotePollService.assemblePollParams(params, false);
        // Nothing loaded yet means nothing to sync and no request is made.
        if (params.isEmpty())
            return null;

        // The shared syncCallback is handed to the worker; its onSuccess swaps in the new cache
        // for notifications of this group.
        return this.pollWorker.get(params, syncCallback);
    }

    /**
     * 轮询到该project下的配置变化时调用，更新cache并通知变化
     */
    public void polledConfigChange(ConfigValue cv) {
        String key = cv.getName();
        ConfigEvent ce = null;

        // Three paths by project kind: the self project, arch projects, and all others. Each path
        // updates the cache before any event is built.
        if (NamespaceUtils.isSelfProject(project)) {
            // Component keys are stored with the application name and one separator character in
            // front; the substring drops appName.length() + 1 characters, so with an appName of
            // length 3 the first 4 characters go.
            if (KeyUtils.isProjectSpecificComponentKey(key)) {
                ce = updateConfigAndGetEvent(cv);
                if (ce != null) {
                    key = key.substring(appName.length() + 1);
                    ce.setKey(key);
                    String componentProject = KeyUtils.getProjectFromKey(key);

                    // When the polled value is null, listeners get the component project's own
                    // value as the new value, if it has one; when the old value was null, its
                    // value stands in as the old one.
                    if (ConfigUtils.isNullConfig(cv)) {
                        ConfigValue wc = getFromCache(componentProject, group, key);
                        if (!ConfigUtils.isNullConfig(wc)) {
                            ce.setConfigValue(wc);
                        }
                    } else if (ConfigUtils.isNullConfig(ce.getOldConfigValue())) {
                        ConfigValue owc = getFromCache(componentProject, group, key);
                        if (!ConfigUtils.isNullConfig(owc)) {
                            ce.setOldConfigValue(owc);
                        }
                    }
                }
            } else {
                ce = updateConfigAndGetEvent(cv);

                // The polled value being a null config is passed as the fallback flag to child
                // groups, so a deletion in the default group reaches them as a fallback change.
                if (ce != null) childGroupConfigChange(cv.getName(), ce.getConfigValue(), ce.getOldConfigValue(), ConfigUtils.isNullConfig(cv));
            }
        } else if (NamespaceUtils.isArchProject(project)) {
            // For these projects, a value that the running application itself defines under the
            // same group, keyed with its appName and "." prefix, takes precedence. In that case the
            // cache is updated silently and no event is fired.
            ConfigValue pcv = getFromCache(appName, group, appName + "." + key);
            if (ConfigUtils.isNullConfig(pcv)) {
                ce = updateConfigAndGetEvent(cv);
            } else {
                // The override wins, so the cache is updated but ce stays null and no event is
                // sent.
                remotePollService.updateToCache(cv);
            }
        } else {
            ce = updateConfigAndGetEvent(cv);

            if (ce != null) childGroupConfigChange(cv.getName(), ce.getConfigValue(), ce.getOldConfigValue(), ConfigUtils.isNullConfig(cv));
        }

        if (ce != null) {
            // A null event means isChanged found nothing to report, or the change was suppressed
            // above.
            repositoryManager.configChanged(ce);
        }
    }

    /** 同步远程的配置到本地cache后触发 **/
    public void syncedConfigChange(String key, ConfigValue wc, ConfigValue owc) throws Exception {
        // Changes found by a sync are reported without fallback unless the caller says otherwise.
        syncedConfigChange(key, wc, owc, false);
    }

    /**
     * Called after the cache was already swapped, so unlike polledConfigChange it only compares wc
     * (new) with owc (old); compareConfigs passes fallback true for keys that the sync removed.
     */
    public void syncedConfigChange(String key, ConfigValue wc, ConfigValue owc, boolean fallback) throws Exception {
        ConfigEvent ce = null;
        if (NamespaceUtils.isSelfProject(project)) {
            if (KeyUtils.isProjectSpecificComponentKey(key)) {
                ce = ConfigUtils.isChanged(project, group, key, wc, owc, fallback);
                if (ce != null) {
                    key = key.substring(appName.length() + 1);
                    ce.setKey(key);
                    String componentProject = KeyUtils.getProjectFromKey(key);

                    // Mirrors polledConfigChange, but tests owc directly rather than the event's
                    // old value, since nothing was written to the cache here.
                    if (ConfigUtils.isNullConfig(wc)) {
                        ConfigValue componentValue = getFromCache(componentProject, group, key);
                        if (!ConfigUtils.isNullConfig(componentValue)) {
                            ce.setConfigValue(componentValue);
                        }
                    } else if (ConfigUtils.isNullConfig(owc)) {
                        ConfigValue oldComponentValue = getFromCache(componentProject, group, key);
                        if (!ConfigUtils.isNullConfig(oldComponentValue)) {
                            ce.setOldConfigValue(oldComponentValue);
                        }
                    }
                }
            } else {
                ce = ConfigUtils.isChanged(project, group, key, wc, owc, fallback);

                // Child groups are told even when ce is null; each child builds its own event from
                // the same values.
                childGroupConfigChange(key, wc, owc, fallback);
            }
        } else if (NamespaceUtils.isArchProject(project)) {
            // The application-side override is stored under the key prefixed with appName and ".",
            // as in polledConfigChange.
            ConfigValue pcv = getFromCache(appName, group, appName + "." + key);
            // With an application override present, the sync result is kept in the cache but no
            // event is fired.
            if (ConfigUtils.isNullConfig(pcv)) {
                ce = ConfigUtils.isChanged(project, group, key, wc, owc, fallback);
            }
        } else {
            ce = ConfigUtils.isChanged(project, group, key, wc, owc, fallback);

            childGroupConfigChange(key, wc, owc, fallback);
        }

        if (ce != null) {
            repositoryManager.configChanged(ce);
        }
    }

    /**
     * 更新config并且返回变化事件
     *
     */
    public ConfigEvent updateConfigAndGetEvent(ConfigValue cv) {
        return this.remotePollService.updateConfigAndGetEvent(cv);
    }

    /**
     * 默认group配置变更时 通知子group
     *
     */
    private void childGroupConfigChange(String name, ConfigValue wc, ConfigValue owc, boolean fallback) {
        // Only the default group passes changes on; for any other group this does nothing.
        if (ConfigConstants.isDefaultGroup(this.group)) {
            Set<String> childGroups = this.projectRepository.getChildGroups();
            // The loop variable hides the group field, so each event carries the child's group
            // name.
            for (String group : childGroups) {
                ConfigValue oldConfig = projectRepository.getFromCache(group, name);
                // 子group没有自己的配置时，继承默认group的变化
                if (ConfigUtils.isNullConfig(oldConfig)) {
                    // The child cache is not touched (reads fall back to the default group), so a
                    // later sync of the child drops nothing. Only the event is derived from the
                    // default group's new and old values.
                    ConfigEvent childConfigEvent = ConfigUtils.isChanged(project, group, name, wc, owc, fallback);
                    if (childConfigEvent != null)
                        repositoryManager.configChanged(childConfigEvent);
                }
            }
        }
    }

    /**
     * Item under which a key is stored: the project in project mode, the group in group mode, the
     * key itself in key mode. For example, group mode with group "g" and key "k" gives "g".
     */
    private String getBatchModeKey(String name) {
        switch (this.batchMode) {
            case HttpConstants.MODE_PROJECT:
                return this.project;
            case HttpConstants.MODE_GROUP:
                return this.group;
            default:
                return name;
        }
    }

    ConfigValue getFromCache(String appkey, String group, String name) {
        // Returns null when the manager holds no repository for appkey, as well as when that
        // repository has no value.
        ProjectRepository projectRepository = repositoryManager.getProjectRepository(appkey);
        return (projectRepository == null ? null : projectRepository.getFromCache(group, name));
    }

    public class SyncCallback extends AbstractPollCallBack<List<ConfigNotification>> {

        /**
         * 只处理属于当前group的通知
         *
         */
        @Override
        public void onSuccess(List<ConfigNotification> notificationList) {
            for (ConfigNotification notification : notificationList) {
                // Group names are compared ignoring case; notifications for other groups are
                // skipped.
                if (group.equalsIgnoreCase(notification.getGroup()))
                    syncConfigs(notification);
            }
        }

        @Override
        public PollTypeEnum getPollType() {
            return PollTypeEnum.SYNC;
        }
    }

    /**
     * 根据远程的配置存量 进行ConfigsCache覆盖重新加载
     */
    public void syncConfigs(ConfigNotification notification) {
        // Throwable is caught so one failing notification does not stop onSuccess from applying
        // the rest.
        try {
            remotePollService.syncConfigs(notification);
        } catch (Throwable e) {
            logger.error("failed in sync callback, notification: " + notification, e);
        }
    }

    public void clear() {
        // Recomputes the batch mode from project and group, then empties the current cache.
        this.batchMode = getBatchMode(project, group);
        this.remotePollService.stop();
    }

    public class RemotePollService {

        private ConfigsCache configsCache;
        /**
         * Always false in this class; it is only passed on to ConfigsCache.
         */
        private boolean oldVersion = false;

        public RemotePollService() {
            this.configsCache = new ConfigsCache(this.oldVersion);
        }

        /**
         * Used by syncConfigs to build a fresh cache that starts from given maps instead of empty
         * defaults.
         */
        public RemotePollService(ConcurrentMap<String, ConfigValue> configs, //
                                 ConcurrentMap<String, Long> releaseIds, ConcurrentMap<String, String> conflictIds) {
            this.configsCache = new ConfigsCache(configs, releaseIds, conflictIds, this.oldVersion);
        }

        /**
         * 如果cache有就直接返回  没有就重新加载到cache中
         */
        public ConfigValue get(String name) throws Exception {
            // A hit returns at once; a miss loads the whole item for the batch mode and reads
            // again, which may still yield null if the key does not exist remotely.
            ConfigValue cv = getFromCache(name);
            if (cv != null)
                return cv;

            loadConfig(name);
            return getFromCache(name);
        }

        public ConfigValue getFromCache(String name) {
            return this.configsCache.getByKey(name, getBatchModeKey(name));
        }

        public List<ConfigValue> getConfigs() throws Exception {
            // Any cached entry counts as loaded, so a partly filled cache is returned without a
            // remote call.
            if (CollectionUtils.isNotEmpty(this.configsCache.getConfigs())) {
                return getConfigsFromCache();
            }

            loadConfigs();
            return getConfigsFromCache();
        }

        /**
         * Entries are grouped by name and each name is resolved through getFromCache, so a name
         * stored under several items appears once; the order follows the HashMap and is
         * unspecified.
         */
        public List<ConfigValue> getConfigsFromCache() {
            Map<String, ConfigValue> result = new HashMap<String, ConfigValue>();
            for (ConfigValue cache : this.configsCache.getConfigs().values()) {
                if (!result.containsKey(cache.getName())) {
                    ConfigValue configValue = getFromCache(cache.getName());
                    if (configValue != null) {
                        result.put(cache.getName(), configValue);
                    }
                }
            }
            return Lists.newArrayList(result.values());
        }

        /**
         * hasLoadedWithConfig keeps an item from being fetched twice; key mode has no branch here,
         * so nothing is loaded for it.
         */
        private void loadConfigs() throws Exception {
            switch (batchMode) {
                case HttpConstants.MODE_PROJECT:
                    if (!this.configsCache.hasLoadedWithConfig(project)) {
                        logger.info("loading project: {}", project);
                        PollNamespace pollNamespace = new PollNamespace(project, ConfigConstants.DEFAULT_GROUP, BatchMode.PROJECT);
                        load(pollNamespace);
                    }
                    break;
                case HttpConstants.MODE_GROUP:
                    if (!this.configsCache.hasLoadedWithConfig(group)) {
                        logger.info("loading project: {} and group: {}", project, group);
                        PollNamespace pollNamespace = new PollNamespace(project, group, BatchMode.GROUP);
                        load(pollNamespace);
                    }
                    break;
                default:
            }
        }

        /**
         * 根据name，在不同的batchMode下获取不同namespace的config，更新到cache中
         */
        private void loadConfig(String name) throws Exception {
            switch (batchMode) {
                case HttpConstants.MODE_PROJECT:
                    if (!this.configsCache.hasLoadedWithConfig(project)) {
                        logger.info("loading project: {}", project);
                        PollNamespace pollNamespace = new PollNamespace(project, ConfigConstants.DEFAULT_GROUP, BatchMode.PROJECT);
                        load(pollNamespace);
                    }
                    break;
                case HttpConstants.MODE_GROUP:
                    if (!this.configsCache.hasLoadedWithConfig(group)) {
                        logger.info("loading project: {} and group: {}", project, group);
                        PollNamespace pollNamespace = new PollNamespace(project, group, BatchMode.GROUP);
                        load(pollNamespace);
                    }
                    break;
                // In key mode only the requested name is fetched, under a namespace that carries
                // that name.
                case HttpConstants.MODE_KEY:
                    if (!this.configsCache.hasLoadedWithConfig(name)) {
                        logger.info("loading name: {} from project: {}, group: {}", name, project, group);
                        PollNamespace pollNamespace = new PollNamespace(project, group, BatchMode.KEY);
                        pollNamespace.setName(name);
                        load(pollNamespace);
                    }
                    break;
                default:
            }
        }

        private void load(PollNamespace pollNamespace) throws Exception {
            // used for monitor
            MonitorTransaction t = monitor.newTransaction("Lion.HTTP", "Get:" + namespace);
            t.setStatus(Monitor.SUCCESS);

            try {
                // GetCallback is an inner class of ProjectRepository bound to this project's
                // repository; it receives the response for the given namespace.
                PollCallback callback = projectRepository.new GetCallback(pollNamespace);
                PollParamsV2 params = new PollParamsV2(pollNamespace);
                List<ConfigNotification> configList = pollWorker.get(params, callback);
                if (!CollectionUtils.isEmpty(configList)) {
                    t.addData("configs", configList.size());
                    logger.info(String.format("loaded %d configs for project: %s, group: %s", configList.size(), project,
                            group));
                } else {
                    logger.info(String.format("loaded 0 config for project: %s, group: %s", project, group));
                }
            } catch (Exception e) {
                t.setStatus(e);
                logger.warn("failed to load config for project: " + project + ", group: " + group + ", cause: "
                        + e.getMessage());
                // The exception is rethrown after being recorded, so callers of get and getConfigs
                // see the load failure.
                throw e;
            } finally {
                t.complete();
            }
        }

        public void updateConfigs(String item, List<ConfigValue> remoteConfigs) {
            this.configsCache.updateByConfigValues(item, remoteConfigs);
        }

        public void updateToCache(ConfigValue cv) {
            // The value is stored under the item getBatchModeKey gives for its name, the same item
            // getFromCache reads.
            this.configsCache.updateByConfigValue(getBatchModeKey(cv.getName()), cv);
        }

        public void remoteAccessFailed(String name) {
            this.configsCache.remoteAccessFailed(name);
        }

        /**
         * 更新单个配置并且返回配置修改事件，供配置修改监听器使用
         */
        public ConfigEvent updateConfigAndGetEvent(ConfigValue cv) {
            // 获取旧的config
            ConfigValue oldConfigValue = getFromCache(cv.getName());

            // 更新到cache
            updateToCache(cv);

            // 获取新的Config
            ConfigValue newConfigValue = getFromCache(cv.getName());

            // 比较新旧配置内容
            return ConfigUtils.isChanged(project, group, cv.getName(), newConfigValue, oldConfigValue, ConfigUtils.isNullConfig(cv));
        }

        /**
         * An empty notification keeps the old cache; nothing is swapped and no events fire.
         */
        public void syncConfigs(ConfigNotification notification) throws Exception {
            List<ConfigValue> remoteConfigs = notification.getConfigs();
            if (CollectionUtils.isEmpty(remoteConfigs))
                return;

            // The outer field holds the cache being replaced; it is kept so that compareConfigs
            // can read old values after the swap.
            RemotePollService oldMessages = remotePollService;
            // The new cache starts with empty configs and conflict ids and with release ids from
            // generateNotFoundReleaseIds of the old cache.
            RemotePollService newMessages = new RemotePollService(new ConcurrentHashMap<String, ConfigValue>(),
                    this.configsCache.generateNotFoundReleaseIds(), new ConcurrentHashMap<String, String>());
            // The new cache is filled before it is published, so readers of the volatile field
            // never see it half built.
            newMessages.mergeFromRemote(notification);
            remotePollService = newMessages;

            // The comparison runs after the swap, so listeners that read the repository while
            // handling an event see the synced values.
            compareConfigs(newMessages, oldMessages);
        }

        /**
         * 比较同步前后的配置并触发变化通知:
         * 1. 新增的key
         * 2. 删除的key，以fallback方式通知
         * 3. 前后都存在的key
         * @param newMessages 同步后的配置
         * @param oldMessages 同步前的配置
         */
        private void compareConfigs(RemotePollService newMessages, RemotePollService oldMessages) throws Exception {
            // 更新后的config
            ConcurrentMap<String, ConfigValue> newConfigs = newMessages.configsCache.getConfigs();
            // 更新前的config
            ConcurrentMap<String, ConfigValue> oldConfigs = oldMessages.configsCache.getConfigs();
            // 更新后存在的key
            Set<String> newKeys = new HashSet<String>(newConfigs.keySet());
            // 更新前存在的key
            Set<String> oldKeys = new HashSet<String>(oldConfigs.keySet());
            // 更新前后都存在的key
            Set<String> commonKeys = new HashSet<String>(newKeys);
            // For example, old keys {a, b} and new keys {b, c} give common {b}, added {c} and
            // removed {a}.
            commonKeys.retainAll(oldKeys);
            // 更新后新增的key
            newKeys.removeAll(commonKeys);
            // 更新后被删除的key
            oldKeys.removeAll(commonKeys);
            // 新增的key
            for (String key : newKeys) {
                ConfigValue cv = newConfigs.get(key);
                // Both values are resolved through each cache's getFromCache, which applies the
                // batch-mode item the same way normal reads do.
                ConfigValue owc = oldMessages.getFromCache(cv.getName());
                ConfigValue wc = newMessages.getFromCache(cv.getName());
                syncedConfigChange(cv.getName(), wc, owc);
            }
            // 删除的key
            for (String key : oldKeys) {
                ConfigValue ocv = oldConfigs.get(key);
                ConfigValue owc = oldMessages.getFromCache(ocv.getName());
                ConfigValue wc = newMessages.getFromCache(ocv.getName());
                // Removed keys are reported with fallback true.
                syncedConfigChange(ocv.getName(), wc, owc, true);
            }
            // 前后都存在的key
            for (String key : commonKeys) {
                ConfigValue cv = newConfigs.get(key);
                ConfigValue ocv = oldConfigs.get(key);
                ConfigValue owc = oldMessages.getFromCache(cv.getName());
                ConfigValue wc = newMessages.getFromCache(cv.getName());
                // Keys present in both caches still go through syncedConfigChange, where isChanged
                // decides whether anything differs.
                syncedConfigChange(ocv.getName(), wc, owc);
            }
        }

        /**
         * 将远程读取到的配置合并到本地cache中.
         */
        private void mergeFromRemote(ConfigNotification notification) {
            List<ConfigValue> remoteConfigs = notification.getConfigs();

            // Each mode stores configs under the same item getBatchModeKey computes: the project,
            // the group, or each config's own name.
            switch (batchMode) {
                case HttpConstants.MODE_PROJECT:
                    this.updateConfigs(project, remoteConfigs);
                    break;
                case HttpConstants.MODE_GROUP:
                    for (ConfigValue cv : remoteConfigs) {
                        this.configsCache.updateByConfigValue(group, cv);
                    }
                    break;
                case HttpConstants.MODE_KEY:
                    for (ConfigValue cv : remoteConfigs) {
                        this.configsCache.updateByConfigValue(cv.getName(), cv);
                    }
                    break;
                default:
            }
        }

        public void assemblePollParams(PollParamsV2 params, boolean withTime) {
            // The release-id keys list the items loaded so far; one poll namespace is built for
            // each.
            ConcurrentMap<String, Long> releaseIds = this.configsCache.getReleaseIds();
            ConcurrentMap<String, String> conflictIds = this.configsCache.getConflictIds();
            // 按照不同的命名空间批量拉取
            switch (batchMode) {
                case HttpConstants.MODE_PROJECT:
                    // The loop variable hides the project field; in project mode each release-id
                    // key is used as the project of its namespace.
                    for (String project : releaseIds.keySet()) {
                        PollNamespace pollNamespace = new PollNamespace(project, ConfigConstants.DEFAULT_GROUP,
                                BatchMode.PROJECT);
                        pollNamespace.setConflictId(conflictIds.get(project));
                        // Without time, 0L is sent in place of the stored release id; conflictIds
                        // may hold no entry for an item, leaving its conflict id null.
                        params.addPollNamespace(pollNamespace, withTime ? releaseIds.get(project) : 0L);
                    }
                    break;

                case HttpConstants.MODE_GROUP:
                    // The loop variable hides the group field; each loaded group becomes its own
                    // namespace under this project.
                    for (String group : releaseIds.keySet()) {
                        PollNamespace pollNamespace = new PollNamespace(project, group, BatchMode.GROUP);
                        pollNamespace.setConflictId(conflictIds.get(group));
                        params.addPollNamespace(pollNamespace, withTime ? releaseIds.get(group) : 0L);
                    }
                    break;

                case HttpConstants.MODE_KEY:
                    for (String name : releaseIds.keySet()) {
                        PollNamespace pollNamespace = new PollNamespace(project, group, BatchMode.KEY);
                        pollNamespace.setName(name);
                        pollNamespace.setConflictId(conflictIds.get(name));
                        params.addPollNamespace(pollNamespace, withTime ? releaseIds.get(name) : 0L);
                    }
                    break;

                default:
            }
        }

        public void stop() {
            // Empties the current cache only; the fields of the repository are left as they are.
            this.configsCache.clear();
        }

    }

}
