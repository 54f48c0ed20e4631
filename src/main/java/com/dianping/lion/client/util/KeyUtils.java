package com.dianping.lion.client.util;

import com.dianping.lion.Environment;

/**
 * Rules of config keys. A key is "project.rest"; keys of an arch component project (see
 * NamespaceUtils) are component keys, which the running app may override as "app.project.rest".
 * A value "${other.key}" refers to another key.
 */
public class KeyUtils {

    private static final String REFERENCE_PREFIX = "${";
    private static final String REFERENCE_SUFFIX = "}";
    private static final String MASK = "******";

    /**
     * Drops surrounding blanks, so " a.b " reads a.b.
     */
    public static String fixKey(String key) {
        return StringUtils.trim(key);
    }

    /**
     * The part before the first dot; a key without dot is its own project.
     */
    public static String getProjectFromKey(String key) {
        if (key == null) {
            return null;
        }
        int idx = key.indexOf('.');
        return idx > 0 ? key.substring(0, idx) : key;
    }

    public static boolean isComponentKey(String key) {
        return key != null && key.indexOf('.') > 0 && NamespaceUtils.isArchProject(getProjectFromKey(key));
    }

    /**
     * The running app's override of a component key: "app." followed by a component key.
     */
    public static boolean isProjectSpecificComponentKey(String key) {
        String appName = Environment.getAppName();
        if (key == null || appName == null || !key.startsWith(appName + ".")) {
            return false;
        }
        return isComponentKey(key.substring(appName.length() + 1));
    }

    /**
     * Keys of the "ds" project are batched by data source: "ds.name.jdbc.url" is in group
     * "ds.name"; a key with fewer parts is its own group.
     */
    public static String getDsGroup(String key) {
        if (key == null) {
            return null;
        }
        int first = key.indexOf('.');
        int second = first < 0 ? -1 : key.indexOf('.', first + 1);
        return second > 0 ? key.substring(0, second) : key;
    }

    public static boolean isReferenceValue(String value) {
        if (value == null) {
            return false;
        }
        String v = value.trim();
        return v.startsWith(REFERENCE_PREFIX) && v.endsWith(REFERENCE_SUFFIX)
                && v.length() > REFERENCE_PREFIX.length() + REFERENCE_SUFFIX.length();
    }

    /**
     * "${ other.key }" gives "other.key"; call only when isReferenceValue holds.
     */
    public static String getReferencedKey(String value) {
        String v = value.trim();
        return v.substring(REFERENCE_PREFIX.length(), v.length() - REFERENCE_SUFFIX.length()).trim();
    }

    /**
     * Keys holding a password (any letter case), whose values are masked in logs and encoded on
     * disk.
     */
    public static boolean isSecretKey(String key) {
        return key != null && key.toLowerCase().contains("password");
    }

    /**
     * The value as it may be shown in logs and monitoring: masked for secret keys.
     */
    public static String escape(String key, String value) {
        if (value == null) {
            return null;
        }
        return isSecretKey(key) ? MASK : value;
    }

}
