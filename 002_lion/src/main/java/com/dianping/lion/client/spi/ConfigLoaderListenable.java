/*
 * Lets a config loader register or remove a state listener and announce a new state code to it.
 */
package com.dianping.lion.client.spi;

public interface ConfigLoaderListenable {
    void addConfigLoaderListener(ConfigLoaderListener configLoaderListener);

    void removeConfigLoaderListener(ConfigLoaderListener configLoaderListener);

    void fireStateChanged(int newState);
}
