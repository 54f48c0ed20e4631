package com.dianping.lion.client.spi;

import com.dianping.lion.client.ConfigEvent;

public interface ConfigLoaderListenable {

	/**
	 * These states are numbered differently from ConfigLoaderListener, which uses 1 for normal and
	 * -1 for abnormal.
	 */
	int STATE_DISABLED = -1;
	int STATE_ENABLED = 1;
	int STATE_ERROR = 2;

	/**
	 * 添加ConfigLoader事件监听器
	 * 
	 * @param listener
	 */
	void addConfigLoaderListener(ConfigLoaderListener listener);

	/**
	 * 删除ConfigLoader事件监听器
	 * 
	 * @param listener
	 */
	void removeConfigLoaderListener(ConfigLoaderListener listener);

	/**
	 * 触发状态事件
	 * 
	 * @param state
	 */
	void fireStateChanged(int state);

	/**
	 * 触发配置变化事件
	 * 
	 * @param sourceType
	 * @param event
	 */
	void fireConfigChanged(String sourceType, ConfigEvent event);

}
