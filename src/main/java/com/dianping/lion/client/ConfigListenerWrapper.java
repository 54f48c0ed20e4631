/*
 * Adapts a ConfigChange into a ConfigListener by passing each event's key and value to onChange.
 */
package com.dianping.lion.client;

/**
 * 把ConfigChange封装成ConfigListener
 */
public class ConfigListenerWrapper implements ConfigListener {

    private ConfigChange configChange;

    public ConfigListenerWrapper(ConfigChange configChange) {
        if (configChange == null) throw new NullPointerException("config change is null");
        this.configChange = configChange;
    }

    @Override
    public void configChanged(ConfigEvent configEvent) {
        configChange.onChange(configEvent.getKey(), configEvent.getValue());
    }

    /**
     * Equality and hash follow the wrapped ConfigChange, so two wrappers around one ConfigChange
     * are equal: a second add to a listener map is ignored, and a remove using a new wrapper still
     * finds the first.
     */
    @Override
    public boolean equals(Object object) {
        if (object instanceof ConfigListenerWrapper) {
            ConfigChange otherConfigChange = ((ConfigListenerWrapper)object).configChange;
            return configChange.equals(otherConfigChange);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return configChange.hashCode();
    }

}
