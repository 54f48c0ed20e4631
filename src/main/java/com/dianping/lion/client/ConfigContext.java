/*
 * Options for one config lookup: whether swimlane fallback is allowed, whether a cached value may
 * be used, and which loader sources may answer. ConfigLoaderManager calls isValidSource with each
 * loader's name and skips any loader outside the set.
 */
package com.dianping.lion.client;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ConfigContext {

    /**
     * Allows every source because its sources field is null.
     */
    public static final ConfigContext DEFAULT_CONTEXT = new ConfigContext();

    /**
     * Its empty source set makes isValidSource false for every loader. Both defaults are shared
     * instances, so calling a setter or addSource on them changes them for all users.
     */
    public static final ConfigContext DEFAULT_EMPTY_CONTEXT = new ConfigContext(true, false, new HashSet<String>());

    private boolean swimlaneFallback;
    private boolean useCache;
    private Set<String> sources;
    
    public ConfigContext() {
        this(true, true);
    }

    public ConfigContext(boolean swimlaneFallback, boolean useCache) {
        this(swimlaneFallback, useCache, null);
    }

    /**
     * Keeps the given set itself, not a copy. A null set means no source restriction; an empty set
     * means no source is allowed.
     */
    public ConfigContext(boolean swimlaneFallback, boolean useCache, Set<String> sources) {
        this.swimlaneFallback = swimlaneFallback;
        this.useCache = useCache;
        this.sources = sources;
    }

    public boolean isSwimlaneFallback() {
        return swimlaneFallback;
    }

    public boolean isUseCache() {
        return useCache;
    }

    public Set<String> getSources() {
        return sources;
    }

    public boolean isValidSource(String source) {
        return sources == null ? true : sources.contains(source);
    }

    public void setSwimlaneFallback(boolean swimlaneFallback) {
        this.swimlaneFallback = swimlaneFallback;
    }

    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    /**
     * Creates the set on first use, which turns an unrestricted context into one limited to the
     * added names.
     */
    public ConfigContext addSource(String... source) {
        if (sources == null) {
            sources = new HashSet<String>();
        }
        Collections.addAll(sources, source);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof ConfigContext)) {
            return false;
        }

        ConfigContext that = (ConfigContext) o;

        if (swimlaneFallback != that.swimlaneFallback) {
            return false;
        }
        if (useCache != that.useCache) {
            return false;
        }
        // A null set and an empty set are not equal, matching their opposite meanings in
        // isValidSource.
        return sources != null ? sources.equals(that.sources) : that.sources == null;
    }

    @Override
    public int hashCode() {
        int result = swimlaneFallback ? 1 : 0;
        result = 31 * result + (useCache ? 1 : 0);
        result = 31 * result + (sources != null ? sources.hashCode() : 0);
        return result;
    }
}
