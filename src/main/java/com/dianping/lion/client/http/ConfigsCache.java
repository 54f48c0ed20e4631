/*
 * Holds the configs fetched for each name, together with the version markers that say whether a
 * name has been loaded. releaseIds uses sentinels: -1 means loaded with nothing found, -2 means
 * remote access failed, and a positive id means loaded with config. Updates only raise the id,
 * unless the conflictId changes, which forces the new id in. Reads fall back from the current tag
 * to the set-default tag to the bare key, and finally to a placeholder once the name is loaded.
 */
package com.dianping.lion.client.http;

import com.dianping.lion.client.ConfigValue;
import com.dianping.lion.client.log.Logger;
import com.dianping.lion.client.log.LoggerFactory;
import com.dianping.lion.client.util.CollectionUtils;
import com.dianping.lion.client.util.ConfigUtils;
import com.dianping.lion.client.util.TagUtils;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ConfigsCache {

    private static Logger logger = LoggerFactory.getLogger(ConfigsCache.class);

    /**
     * [name+tag]:ConfigValue
     */
    private volatile ConcurrentMap<String, ConfigValue> configs;

    /**
     * [name:releaseId]
     */
    private volatile ConcurrentMap<String, Long> releaseIds;


    /**
     * [name:conflictId]
     */
    private volatile ConcurrentMap<String, String> conflictIds;

    /**
     * Selects getKey over getName for cache keys and modifyTime over releaseId as the version.
     */
    private boolean oldVersion;

    public ConfigsCache(boolean oldVersion) {
        this(new ConcurrentHashMap<String, ConfigValue>(), new ConcurrentHashMap<String, Long>(), new ConcurrentHashMap<String, String>(), oldVersion);
    }

    /**
     * The given maps are stored as they are, so the caller's maps are the cache.
     */
    public ConfigsCache(ConcurrentMap<String, ConfigValue> configs, ConcurrentMap<String, Long> releaseIds, ConcurrentMap<String, String> conflictIds, boolean oldVersion) {
        this.configs = configs;
        this.releaseIds = releaseIds;
        this.conflictIds = conflictIds;
        this.oldVersion = oldVersion;
    }

    public ConcurrentMap<String, ConfigValue> getConfigs() {
        return configs;
    }

    public void setConfigs(ConcurrentMap<String, ConfigValue> configs) {
        this.configs = configs;
    }

    public ConcurrentMap<String, Long> getReleaseIds() {
        return releaseIds;
    }

    public void setReleaseIds(ConcurrentMap<String, Long> releaseIds) {
        this.releaseIds = releaseIds;
    }

    public ConcurrentMap<String, String> getConflictIds() {
        return conflictIds;
    }

    public void setConflictIds(ConcurrentMap<String, String> conflictIds) {
        this.conflictIds = conflictIds;
    }

    public boolean isOldVersion() {
        return oldVersion;
    }

    public void setOldVersion(boolean oldVersion) {
        this.oldVersion = oldVersion;
    }

    private void updateConfigs(ConfigValue cv) {
        // A later value for the same key and tag overwrites the earlier one.
        String key = oldVersion ? cv.getKey() : cv.getName();
        String cacheKey = ConfigUtils.getKey(key, cv.getTag());
        configs.put(cacheKey, cv);
        logger.info("ConfigsCache updated configs, cacheKey=" + cacheKey);
    }

    /**
     * releaseId小于等于当前缓存中的值就不更新
     *
     * @param name
     * @param releaseId
     */
    private void updateReleaseIds(String name, Long releaseId) {
        if (releaseId != null) {
            Long prevReleaseId = releaseIds.get(name);
            // Only a strictly greater id replaces the stored one. Example: with -1 stored, a
            // remote failure writes -2, which is not greater, so -1 stays; with -2 stored, an
            // empty load writes -1, which replaces it.
            if (prevReleaseId == null || releaseId > prevReleaseId) {
                releaseIds.put(name, releaseId);
                logger.info("ConfigsCache updated releaseId, name={}, releaseId={}", name, releaseId);
            }
        }
    }

    /**
     * 同时更新releaseIds和conflictIds，conflictId与当前不同时都需要更新
     *
     * @param name
     * @param releaseId
     * @param conflictId
     */
    private void updateReleaseIdsAndConflictIds(String name, Long releaseId, String conflictId) {
        String prev = conflictIds.get(name);
        // A non-null conflictId that differs from the stored one, including the first one seen,
        // puts the releaseId even if it is lower: 10 stored with conflict a, then 3 with conflict
        // b, leaves 3. A null conflictId falls back to the rising-only rule.
        if (conflictId != null && !conflictId.equals(prev)) {
            conflictIds.put(name, conflictId);
            logger.info("ConfigsCache updated conflictId, name={}, conflictId={}", name, conflictId);
            if (releaseId != null) {
                releaseIds.put(name, releaseId);
                logger.info("conflictId changed force ConfigsCache updated releaseId, name={}, releaseId={}", name, releaseId);
            }
        } else {
            updateReleaseIds(name, releaseId);
        }
    }

    public void remoteAccessFailed(String name) {
        // Under the rising-only rule, this lands only when the name has no id yet or a lower one;
        // a stored -2 makes hasLoaded false.
        updateReleaseIds(name, -2L);
    }

    public void updateByConfigValue(String name, ConfigValue cv) {
        updateConfigs(cv);
        updateReleaseIdsAndConflictIds(name, oldVersion ? cv.getModifyTime() : cv.getReleaseId(), cv.getConflictId());
    }

    public void updateByConfigValues(String name, List<ConfigValue> configList) {
        if (!CollectionUtils.isEmpty(configList)) {
            for (ConfigValue cv : configList) {
                updateByConfigValue(name, cv);
            }
        } else {
            // A null or empty list marks the name -1, loaded with nothing found, without lowering
            // an id already stored.
            updateReleaseIds(name, -1L);
        }
    }

    public void clear() {
        clear(true);
    }

    public void clear(boolean clearConfigs) {
        // With clearConfigs false, the values stay, but every name counts as not loaded until it
        // is fetched again.
        releaseIds.clear();
        conflictIds.clear();
        if (clearConfigs) {
            configs.clear();
        }
    }

    public ConfigValue getByKey(String key, String batchModeKey) {
        // Each fallback step runs only when the previous lookup gives what ConfigUtils treats as a
        // null config. The last step tests plain null, so a placeholder built from the key, null
        // and SOURCE is made only when nothing was found and batchModeKey counts as loaded.
        String cacheKey = ConfigUtils.getKey(key, TagUtils.getTag());
        String setDefaultKey = ConfigUtils.getKey(key, TagUtils.getSetDefaultKey());

        ConfigValue cv = configs.get(cacheKey);
        if (ConfigUtils.isNullConfig(cv)) {
            cv = configs.get(setDefaultKey);
        }
        // not tag mode
        if (ConfigUtils.isNullConfig(cv)) {
            cv = configs.get(key);
        }
        // http mode
        if (cv == null && hasLoaded(batchModeKey)) {
            cv = new ConfigValue(key, null, HttpConstants.SOURCE);
        }
        return cv;
    }

    public boolean hasLoaded(String name) {
        // True for -1, 0 and positive ids; false for -2 or no entry.
        return releaseIds.get(name) != null && releaseIds.get(name) >= -1L;
    }

    public boolean hasLoadedWithConfig(String name) {
        Long releaseId = releaseIds.get(name);
        // Needs a positive id, so -1 and 0 count as loaded without config.
        return releaseId != null && releaseId > 0;
    }

    public int getLoadedSize() {
        return releaseIds.size();
    }

    public ConcurrentMap<String, Long> generateNotFoundReleaseIds() {
        // Returns a new map of the names stored at -1; the cache itself is not changed.
        ConcurrentMap<String, Long> newReleaseIds = new ConcurrentHashMap<String, Long>();
        for (String key : releaseIds.keySet()) {
            Long releaseId = releaseIds.get(key);
            if (null != releaseId && releaseId == -1L) {
                newReleaseIds.put(key, releaseId);
            }
        }
        return newReleaseIds;
    }

}
