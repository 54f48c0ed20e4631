package com.dianping.lion.client.util;

/**
 * Null-safe string helpers of the client; kept free of logging because Environment uses it
 * while the log system is being set up.
 */
public class StringUtils {

    /**
     * Separator of {@link #combine}; differs from the "+" of namespaces so that a combined map key
     * never equals a plain config key.
     */
    private static final String COMBINE_SEPARATOR = "#";

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().length() == 0;
    }

    public static String trim(String value) {
        return value == null ? null : value.trim();
    }

    /**
     * Trims, and turns an empty result into null.
     */
    public static String trimToNull(String value) {
        String trimmed = trim(value);
        return isEmpty(trimmed) ? null : trimmed;
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String join(String separator, String... parts) {
        return com.dianping.lion.common.util.StringUtils.join(separator, parts);
    }

    /**
     * Map key made of several parts, e.g. appkey and group.
     */
    public static String combine(String... parts) {
        return join(COMBINE_SEPARATOR, parts);
    }

}
