/*
 * Callback for config loader state changes, normal or abnormal, and for config change events.
 */
package com.dianping.lion.client.spi;

import com.dianping.lion.client.ConfigEvent;

public interface ConfigLoaderListener {

	int STATE_NORMAL = 1;
	int STATE_ABNORMAL = -1;

	void stateChanged(int state);

	void configChanged(String sourceType, ConfigEvent event);

}
