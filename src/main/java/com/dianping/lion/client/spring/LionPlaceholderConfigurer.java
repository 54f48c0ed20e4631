/*
 * Spring calls setEnvironment first, then postProcessBeanFactory once before any bean is created,
 * then postProcessAfterInitialization for each bean. The environment kept from the first call is
 * where the Lion sources are inserted; postProcessBeanFactory sets up sources, registrations and
 * the listener before handing over to the superclass, which does the actual placeholder
 * replacement. The per-bean step only acts on beans that both carry LionConfigRepositoryListener
 * and implement ConfigListener.
 */
package com.dianping.lion.client.spring;

import com.dianping.lion.client.ConfigListener;
import com.dianping.lion.client.ConfigManager;
import com.dianping.lion.client.ConfigManagerFactory;
import com.dianping.lion.client.ConfigRepository;
import com.dianping.lion.client.ConfigRepositoryManager;
import com.dianping.lion.client.spring.property.ConfigRepositoryPropertySource;
import com.dianping.lion.client.spring.property.LionPropertySource;
import com.dianping.lion.client.util.StringUtils;
import com.dianping.lion.common.constants.ConfigConstants;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.BeansException;
import org.springframework.beans.PropertyValue;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.TypedStringValue;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.core.env.CompositePropertySource;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MutablePropertySources;

/**
 * The bean a Spring context declares to take its ${...} values from Lion: it puts the
 * "LionPropertySources" (the application's own default group, then the keys of the default
 * ConfigManager) first in the environment, registers every bean property whose definition holds a
 * ${key} with BeanPropertyProcessor, lets one InnerConfigListener keep those properties current,
 * and adds beans annotated with LionConfigRepositoryListener to their ConfigRepository.
 */
public class LionPlaceholderConfigurer extends PropertySourcesPlaceholderConfigurer implements BeanPostProcessor {

	/**
	 * Captures the key up to the first '}' or ':', so "${db.url:jdbc}" yields db.url without its
	 * default and "${a}-${b}" yields a and b.
	 */
	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}:]+)");

	private ConfigurableEnvironment environment;

	@Override
	public void setEnvironment(Environment environment) {
		super.setEnvironment(environment);
		// The cast throws ClassCastException unless the environment is configurable, which
		// postProcessBeanFactory needs for its mutable property sources.
		this.environment = (ConfigurableEnvironment) environment;
	}

	@Override
	public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
		ConfigManager configManager = ConfigManagerFactory.getConfigManager();
		// The repository of the application's own name and default group, the one the composite
		// consults first.
		ConfigRepository repository = ConfigRepositoryManager.getInstance().getConfigRepository(
				com.dianping.lion.Environment.getAppName(), ConfigConstants.DEFAULT_GROUP);
		CompositePropertySource lionSources = new CompositePropertySource("LionPropertySources");
		lionSources.addPropertySource(new ConfigRepositoryPropertySource("LionConfigRepository", repository));
		lionSources.addPropertySource(new LionPropertySource("Lion", configManager));
		MutablePropertySources sources = environment.getPropertySources();
		// addFirst puts these ahead of system properties and files; inside the composite the
		// repository is asked before the ConfigManager, so a name present in both resolves to the
		// group's value.
		sources.addFirst(lionSources);

		// before the placeholders are resolved, while the definitions still hold the keys
		for (String beanName : beanFactory.getBeanDefinitionNames()) {
			for (PropertyValue pv : beanFactory.getBeanDefinition(beanName).getPropertyValues().getPropertyValues()) {
				Object value = pv.getValue();
				if (value instanceof TypedStringValue) {
					// Values written as plain XML properties arrive wrapped in TypedStringValue,
					// so the raw text is taken out before matching.
					value = ((TypedStringValue) value).getValue();
				}
				if (value instanceof String) {
					Matcher matcher = PLACEHOLDER.matcher((String) value);
					while (matcher.find()) {
						// Each placeholder is registered on its own, so a property holding two
						// keys is registered under both.
						BeanPropertyProcessor.registerBeanProperty(sources, matcher.group(1), beanName, pv.getName());
					}
				}
			}
		}

		InnerConfigListener listener = new InnerConfigListener(beanFactory);
		configManager.addConfigListener(listener);
		// The same listener watches both the manager and the repository, matching the two sources
		// in the composite, so a change from either can refresh the registered properties.
		repository.addConfigListener(listener);
		// The superclass resolves through the environment, so the Lion sources added above take
		// part in every placeholder.
		super.postProcessBeanFactory(beanFactory);
	}

	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
		// findAnnotation also searches superclasses and interfaces, so the annotation may sit on a
		// parent type.
		LionConfigRepositoryListener annotation = AnnotationUtils.findAnnotation(bean.getClass(),
				LionConfigRepositoryListener.class);
		// An annotated bean that is not a ConfigListener is passed through without registration.
		if (annotation != null && bean instanceof ConfigListener) {
			// A blank appkey means the application's own name; below, a blank name listens to the
			// whole group, otherwise to that one name.
			String appkey = StringUtils.isBlank(annotation.appkey()) ? com.dianping.lion.Environment.getAppName()
					: annotation.appkey();
			ConfigRepository repository = ConfigRepositoryManager.getInstance().getConfigRepository(appkey,
					annotation.group());
			if (StringUtils.isBlank(annotation.name())) {
				repository.addConfigListener((ConfigListener) bean);
			} else {
				repository.addConfigListener(annotation.name(), (ConfigListener) bean);
			}
		}
		// The bean is returned unchanged; the repository keeps its own reference to it as a
		// listener.
		return bean;
	}
}
