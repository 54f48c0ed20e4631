package com.sankuai.meituan.shangou.open.sdk.util;

/**
 * The SDK's output for its manual entry points: one line on standard output.
 */
public class SimpleLogUtil {

    private SimpleLogUtil() {
    }

    public static void log(String message) {
        // One println per call, with no level or timestamp.
        System.out.println(message);
    }
}
