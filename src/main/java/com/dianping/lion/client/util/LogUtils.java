package com.dianping.lion.client.util;

import com.dianping.lion.client.log.Logger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps repeated failures from flooding the log. Occurrences are counted per message: the first
 * ones are logged as errors with the stack trace, after that only every interval-th one is, and
 * the others get a one-line warning.
 */
public class LogUtils {

    private static final ConcurrentMap<String, AtomicLong> counters = new ConcurrentHashMap<String, AtomicLong>();

    /**
     * The first occurrence is logged in full, then every interval-th one (1, 1+interval, ...).
     */
    public static void logException(Logger logger, int interval, String message, Throwable t) {
        logException(logger, 1, interval, message, t);
    }

    /**
     * Occurrences 1..threshold are logged in full, then threshold+interval, threshold+2*interval,
     * ...
     */
    public static void logException(Logger logger, int threshold, int interval, String message, Throwable t) {
        AtomicLong counter = counters.get(message);
        if (counter == null) {
            counters.putIfAbsent(message, new AtomicLong());
            counter = counters.get(message);
        }
        long count = counter.incrementAndGet();
        if (count <= threshold || (interval > 0 && (count - threshold) % interval == 0)) {
            logger.error(message + " (occurrence " + count + ")", t);
        } else {
            logger.warn(message + ", cause: " + t);
        }
    }

}
