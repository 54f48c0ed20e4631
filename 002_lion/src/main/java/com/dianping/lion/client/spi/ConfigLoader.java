package com.dianping.lion.client.spi;

import com.dianping.lion.client.ConfigContext;

/**
 * 配置加载器
 */
public interface ConfigLoader extends Named, Enabled, ConfigListenable, ConfigLoaderListenable {

    /**
     * 获取配置值
     * @param configKey 配置key
     * @param configContext 配置上下文
     */
    String get(String configKey, ConfigContext configContext) throws Exception ;
}
