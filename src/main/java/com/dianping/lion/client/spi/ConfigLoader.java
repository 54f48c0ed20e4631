package com.dianping.lion.client.spi;

import com.dianping.lion.client.ConfigValue;

import java.util.List;

/**
 * Loads config values either by a plain key or by the appkey, group and key triple.
 */
public interface ConfigLoader extends Named, Enabled, ConfigLoaderListenable {

	/**
	 * 根据Key，获取配置信息
	 * 
	 * @param key
	 * @return
	 * @throws Exception
	 */
	ConfigValue get(String key) throws Exception;

	/**
	 * 根据appkey, key, group信息获取配置信息
	 * 
	 * @param appkey
	 * @param group
	 * @param key
	 * @return
	 * @throws Exception
	 */
	ConfigValue get(String appkey, String group, String key) throws Exception;

	/**
	 * 根据appkey, group信息，获取所有配置信息
	 * 
	 * @param appkey
	 * @param group
	 * @return
	 * @throws Exception
	 */
	List<ConfigValue> getConfigs(String appkey, String group) throws Exception;

}
