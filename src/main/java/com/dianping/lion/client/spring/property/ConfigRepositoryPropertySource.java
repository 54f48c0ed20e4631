package com.dianping.lion.client.spring.property;

import com.dianping.lion.client.ConfigRepository;

import org.springframework.core.env.PropertySource;

/**
 * Spring property source over the names of one appkey/group ConfigRepository.
 */
public class ConfigRepositoryPropertySource extends PropertySource<ConfigRepository> {

	public ConfigRepositoryPropertySource(String name, ConfigRepository configRepository) {
		super(name, configRepository);
	}

	@Override
	public Object getProperty(String name) {
		// A null from the repository makes Spring and BeanPropertyProcessor move on to the next
		// source.
		return getSource().get(name);
	}
}
