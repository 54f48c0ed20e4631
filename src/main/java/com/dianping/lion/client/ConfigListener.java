/*
 * Callback contract for configuration changes, delivered as a ConfigEvent carrying key and value.
 */
package com.dianping.lion.client;

public interface ConfigListener {

    /**
     * 配置改变时回调
     */
    void configChanged(ConfigEvent configEvent);

}
