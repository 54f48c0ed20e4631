/*
 * Carries the request data for a file config poll: the appkey, each key with the release id the
 * client holds, and optional per-key SHA-256 and conflict id maps. FileConfigManager builds one
 * with a single key for a first fetch, or fills every map from its cache for a long poll.
 */
package com.dianping.lion.client.fileconfig;

import com.dianping.lion.client.http.domain.AbstractPollParams;

import java.util.HashMap;
import java.util.Map;

public class FileConfigPollParams extends AbstractPollParams {

    // (key, releaseId)
    private Map<String, Long> keys;

    private Map<String, String> keyToSha256;

    private Map<String, String> keyToConflictId;

    private String appkey;

    public FileConfigPollParams(String appkey) {
        this.appkey = appkey;
    }

    /**
     * Single-key form used by loadRemote, with release id 0.
     */
    public FileConfigPollParams(String appkey, String name) {
        this.appkey = appkey;
        addKey(name, 0L);
    }

    public String getAppkey() {
        return appkey;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public Map<String, String> getKeyToSha256() {
        return keyToSha256;
    }

    public void setKeyToSha256(Map<String, String> keyToSha256) {
        this.keyToSha256 = keyToSha256;
    }

    public Map<String, String> getKeyToConflictId() {
        return keyToConflictId;
    }

    public void setKeyToConflictId(Map<String, String> keyToConflictId) {
        this.keyToConflictId = keyToConflictId;
    }

    public Map<String, Long> getKeys() {
        return keys;
    }

    public void setKeys(Map<String, Long> keys) {
        this.keys = keys;
    }

    /**
     * Creates the map lazily, so getKeys returns null on a one-argument instance until a key is
     * added; adding the same key again replaces its release id.
     */
    public void addKey(String key, Long releaseId) {
        if (keys == null) {
            keys = new HashMap<String, Long>();
        }
        keys.put(key, releaseId);
    }
}
