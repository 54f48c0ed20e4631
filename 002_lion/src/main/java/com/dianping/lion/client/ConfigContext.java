/*
 * Holds the two per-read options that decide whether a lookup may fall back from a swimlane to
 * base and whether it may use the in-memory cache; equals and hashCode compare both flags, so
 * contexts with equal flags are interchangeable as map keys.
 */
package com.dianping.lion.client;

public class ConfigContext {

    public static ConfigContext DEFAULT_CONTEXT = new ConfigContext();

    // 是否降级到base(前提是swimlane环境)
    private boolean swimlaneFallback;
    // 是否使用缓存
    private boolean useCache;

    public ConfigContext() {
        this(true, true);
    }

    public ConfigContext(boolean swimlaneFallback, boolean useCache) {
        this.swimlaneFallback = swimlaneFallback;
        this.useCache = useCache;
    }

    public boolean isSwimlaneFallback() {
        return swimlaneFallback;
    }

    public boolean isUseCache() {
        return useCache;
    }

    @Override
    public int hashCode() {
        // Combines the flags with the usual 31-multiplier scheme; for true, true the result is
        // (13*31+1231)*31+1231 = 51885.
        int hash = 13;
        hash = 31 * hash + Boolean.valueOf(swimlaneFallback).hashCode();
        hash = 31 * hash + Boolean.valueOf(useCache).hashCode();
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof ConfigContext) {
            ConfigContext cc = (ConfigContext) object;
            return cc.swimlaneFallback == swimlaneFallback && cc.useCache == useCache;
        } else {
            return false;
        }
    }

}
