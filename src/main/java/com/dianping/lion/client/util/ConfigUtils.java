package com.dianping.lion.client.util;

import com.dianping.lion.client.ConfigEvent;
import com.dianping.lion.client.ConfigEventType;
import com.dianping.lion.client.ConfigValue;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Base64;

/**
 * Comparisons of config values and the events built from them.
 */
public class ConfigUtils {

    /**
     * Separates the name from the tag in cache keys.
     */
    private static final String TAG_SEPARATOR = "@";

    /**
     * No config, or a config without value (deleted or never set).
     */
    public static boolean isNullConfig(ConfigValue cv) {
        // A missing config and a config with a null value count alike.
        return cv == null || cv.getValue() == null;
    }

    /**
     * Two null configs are equal; otherwise the values are compared.
     */
    public static boolean isNotChanged(ConfigValue newConfig, ConfigValue oldConfig) {
        if (isNullConfig(newConfig)) {
            return isNullConfig(oldConfig);
        }
        if (isNullConfig(oldConfig)) {
            // A value that appears where there was none counts as a change.
            return false;
        }
        // Only the values are compared, so differences in other fields of ConfigValue do not count
        // as a change.
        return newConfig.getValue().equals(oldConfig.getValue());
    }

    /**
     * Event of the old API for a key whose working value went from owc to wc, null when the value
     * did not change. fallback marks that the key lost its own value (deleted), so wc is what
     * remains (often nothing); the event then has type CONFIG_FALL_BACK.
     */
    public static ConfigEvent configChanged(String key, ConfigValue wc, ConfigValue owc, boolean fallback) {
        if (isNotChanged(wc, owc)) {
            return null;
        }
        // A null return means no event should be fired.
        return withType(new ConfigEvent(key, wc, owc), fallback);
    }

    /**
     * Same as configChanged, for the name of a group of an appkey.
     */
    public static ConfigEvent isChanged(String appkey, String group, String name, ConfigValue wc, ConfigValue owc, boolean fallback) {
        if (isNotChanged(wc, owc)) {
            return null;
        }
        return withType(new ConfigEvent(appkey, group, name, wc, owc), fallback);
    }

    private static ConfigEvent withType(ConfigEvent event, boolean fallback) {
        event.setType(fallback ? ConfigEventType.CONFIG_FALL_BACK : ConfigEventType.CONFIG_CHANGE);
        return event;
    }

    /**
     * Cache key of a name under a tag (swimlane or set): "name@tag", or the bare name without tag.
     */
    public static String getKey(String name, String tag) {
        // For example, getKey("timeout", "gray") gives "timeout@gray".
        return StringUtils.isEmpty(tag) ? name : name + TAG_SEPARATOR + tag;
    }

    /**
     * Base64 of the SHA-256 digest, the form the server sends as sha256.
     */
    public static String getSha256ByBase64(byte[] content) {
        try {
            // The 32-byte digest becomes 44 Base64 characters ending in a single '='.
            return Base64.encodeBase64String(MessageDigest.getInstance("SHA-256").digest(content));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

}
