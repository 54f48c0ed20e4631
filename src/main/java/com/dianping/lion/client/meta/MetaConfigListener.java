/*
 * Callback that MetaConfigManager calls with each changed meta key and its new value.
 */
package com.dianping.lion.client.meta;

public interface MetaConfigListener {

    void metaConfigChanged(String key, String value);
}
