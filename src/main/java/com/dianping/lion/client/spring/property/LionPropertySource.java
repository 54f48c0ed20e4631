package com.dianping.lion.client.spring.property;

import com.dianping.lion.client.ConfigManager;

import org.springframework.core.env.PropertySource;

/**
 * Spring property source over the keys of a ConfigManager.
 */
public class LionPropertySource extends PropertySource<ConfigManager> {

	public LionPropertySource(String name, ConfigManager configManager) {
		super(name, configManager);
	}

	@Override
	public Object getProperty(String key) {
		// A null from the ConfigManager passes the key on to the next source.
		return getSource().get(key);
	}
}
