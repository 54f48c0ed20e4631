/*
 * Builds a ConfigLoader from a map of string settings keyed by property name.
 */
package com.dianping.lion.client.spi;

import java.util.Map;

public interface ConfigLoaderFactory {
    ConfigLoader getConfigLoader(Map<String, String> loaderConfigs);
}
