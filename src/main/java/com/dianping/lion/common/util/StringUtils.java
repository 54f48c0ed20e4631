package com.dianping.lion.common.util;

public class StringUtils {

    /**
     * Puts the separator between the parts, e.g. join("+", "app", "g1") gives "app+g1"; a null part
     * is written as "null".
     */
    public static String join(String separator, String... parts) {
        // A null separator or a null parts array throws NullPointerException.
        return String.join(separator, parts);
    }

}
