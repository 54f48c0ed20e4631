package com.dianping.lion.client;

import org.springframework.beans.factory.InitializingBean;

/**
 * Registers the listener a subclass sets with the default ConfigManager once Spring has set the
 * bean's properties.
 */
public class InitializeConfig implements InitializingBean {

	protected ConfigListener configListener;

	@Override
	public void afterPropertiesSet() {
		// With no listener set by then, nothing is registered and no error is raised.
		if (configListener != null) {
			ConfigManagerFactory.getConfigManager().addConfigListener(configListener);
		}
	}
}
