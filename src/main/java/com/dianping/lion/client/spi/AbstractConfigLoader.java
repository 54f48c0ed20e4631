/*
 * Shared base for config loaders. It keeps config listeners in a concurrent map used as a set,
 * holds a single loader listener, and has an enabled flag that starts true. A loader's name is its
 * simple class name.
 */
package com.dianping.lion.client.spi;

import com.dianping.lion.client.ConfigEvent;
import com.dianping.lion.client.ConfigListener;
import com.dianping.lion.client.log.LoggerLoader;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.logging.log4j.Logger;

public abstract class AbstractConfigLoader implements ConfigLoader, ConfigListenable {

    protected Logger logger = LoggerLoader.getLogger(getClass());

    /**
     * Shared placeholder value; only the map keys are used.
     */
    protected static final Object VALUE = new Object();

    /**
     * Used as a concurrent set: putIfAbsent ignores a listener that is already registered.
     */
    protected ConcurrentMap<ConfigListener, Object> configListeners = new ConcurrentHashMap<ConfigListener, Object>();

    /**
     * Only one loader listener is held at a time; adding a listener replaces the previous one.
     */
    protected ConfigLoaderListener configLoaderListener;

    protected boolean enabled = true;

    @Override
    public void addConfigListener(ConfigListener configListener) {
        configListeners.putIfAbsent(configListener, VALUE);
    }

    @Override
    public void removeConfigListener(ConfigListener configListener) {
        configListeners.remove(configListener);
    }

    @Override
    public void fireConfigChanged(ConfigEvent configEvent) {
        // Iteration over the concurrent key set tolerates concurrent adds and removes; an
        // exception from one listener stops notification of the listeners after it.
        for (ConfigListener configListener : configListeners.keySet()) {
            configListener.configChanged(configEvent);
        }
    }

    @Override
    public void addConfigLoaderListener(ConfigLoaderListener configLoaderListener) {
        this.configLoaderListener = configLoaderListener;
    }

    @Override
    public void removeConfigLoaderListener(ConfigLoaderListener configLoaderListener) {
        // Cleared only when the argument is the very instance currently held, compared by
        // reference.
        if (this.configLoaderListener == configLoaderListener) {
            this.configLoaderListener = null;
        }
    }

    @Override
    public void fireStateChanged(int newState) {
        if (configLoaderListener != null) {
            configLoaderListener.stateChanged(newState);
        }
    }

    @Override
    public void fireConfigChanged(String source, ConfigEvent configEvent) {
        if (configLoaderListener != null) {
            configLoaderListener.configChanged(source, configEvent);
        }
    }

    @Override
    public String getName() {
        // For a class com.x.FooLoader this returns "FooLoader".
        return getClass().getSimpleName();
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
