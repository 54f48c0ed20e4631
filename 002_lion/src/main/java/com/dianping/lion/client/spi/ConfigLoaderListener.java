/*
 * Callback run when a config loader changes state, using the codes below.
 */
package com.dianping.lion.client.spi;

public interface ConfigLoaderListener {
    /**
     * State codes: 1 for normal and -1 for abnormal.
     */
    int STATE_NORMAL = 1;
    int STATE_ABNORMAL = -1;

    /**
     * ConfigLoader状态改变
     * @param newState 新状态
     */
    void stateChanged(ConfigLoader configLoader, int newState);
}
