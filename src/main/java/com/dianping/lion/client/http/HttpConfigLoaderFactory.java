/*
 * Hands every caller the same HttpConfigLoader, created when the class loads, and ignores
 * loaderConfigs.
 */
package com.dianping.lion.client.http;

import com.dianping.lion.client.spi.AbstractConfigLoaderFactory;
import com.dianping.lion.client.spi.ConfigLoader;

import java.util.Map;

public class HttpConfigLoaderFactory extends AbstractConfigLoaderFactory {
	
	private static HttpConfigLoader INSTANCE = new HttpConfigLoader();
	
	@Override
	public ConfigLoader getConfigLoader(Map<String, String> loaderConfigs) {
		return INSTANCE;
	}

}
