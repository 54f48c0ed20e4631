/*
 * Null-safe checks for whether a string is blank.
 */
package com.sankuai.meituan.shangou.open.sdk.util;

public class StringUtil {

    private StringUtil() {
    }

    /**
     * null, "" and whitespace-only strings are blank.
     */
    public static boolean isBlank(String str) {
        // trim strips only characters up to U+0020, so a non-breaking space counts as not blank.
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }
}
