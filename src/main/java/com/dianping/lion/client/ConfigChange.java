/*
 * Callback interface whose single method receives a configuration key and its value.
 */
package com.dianping.lion.client;

public interface ConfigChange {
    void onChange(String key,String value);
}
