package com.dianping.lion;

/**
 * Defaults and lower bounds of the meta settings; intervals are in milliseconds.
 */
public class Constants {

    /**
     * Floor of refreshInterval (and the wait when it is unset), so the meta server is asked at
     * most once a second.
     */
    public static final int DEFAULT_REFRESH_INTERVAL = 1000;

    /**
     * Floor of syncInterval; the sync task needs at least 5 ms to randomize its wait.
     */
    public static final int META_CONFIG_SYNC_INTERVAL_MIN = 1000;

    /**
     * Floor of uploadInterval.
     */
    public static final int META_CONFIG_UPLOAD_INTERVAL_MIN = 1000;

    /**
     * Records per /uploadStat request when uploadSize is unset or not positive.
     */
    public static final int META_CONFIG_DEFAULT_UPLOAD_SIZE = 100;

    /**
     * Null, so that Environment falls back to the appenv swimlane when meta has none.
     */
    public static final String DEFAULT_SWIMLANE = null;

    /**
     * Null, so that Environment falls back to the appenv set when meta has none.
     */
    public static final String DEFAULT_SET = null;

}
