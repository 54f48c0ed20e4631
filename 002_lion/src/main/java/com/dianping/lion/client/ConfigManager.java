/*
 * Declares the read and change-notification contract for configuration: string reads, typed reads
 * that come in pairs (a boxed form taking only the key and a primitive form taking a default), a
 * read with an explicit ConfigContext, global and per-key listener registration with an optional
 * executor, and a way to supply values that take precedence over the configuration center.
 */
package com.dianping.lion.client;

import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * 配置管理, 提供读取配置, 以及配置动态化接口
 */
public interface ConfigManager {

    // 以下get方法是使用默认配置ConfigContext读配置

    String get(String key);

    String get(String key, String defaultValue);

    Byte getByteValue(String key);

    byte getByteValue(String key, byte defaultValue);

    Short getShortValue(String key);

    short getShortValue(String key, short defaultValue);

    Integer getIntValue(String key);

    int getIntValue(String key, int defaultValue);

    Long getLongValue(String key);

    long getLongValue(String key, long defaultValue);

    Float getFloatValue(String key);

    float getFloatValue(String key, float defaultValue);

    Double getDoubleValue(String key);

    double getDoubleValue(String key, double defaultValue);

    Boolean getBooleanValue(String key);

    boolean getBooleanValue(String key, boolean defaultValue);

    /**
     * 使用指定的ConfigContext读取配置
     */
    String get(String key, String defaultValue, ConfigContext context);


    // 添加/删除全局配置监听器
    // - 全局配置监听器, 能够监听所有key的变更

    void addConfigListener(ConfigListener configListener);

    /**
     * In ConfigManagerImpl a null executor falls back to the shared single-thread listener
     * executor.
     */
    void addConfigListener(ConfigListener configListener, ExecutorService executor);

    void removeConfigListener(ConfigListener configListener);


    // 添加/删除指定key的配置监听器
    // - 指定key的配置监听器, 只能监听指定key的变更

    void addConfigListener(String key, ConfigListener configListener);

    void addConfigListener(String key, ConfigListener configListener, ExecutorService executor);

    void removeConfigListener(String key, ConfigListener configListener);

    /**
     * 直接设置配置项
     * <p>一旦设置, 该配置用于get方法调用时, 不再从配置中心读取.</p>
     */
    void setProperties(Map<String, String> properties);

}
