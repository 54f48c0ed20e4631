/*
 * Keeps two static registries that link configuration keys to the bean properties filled from
 * them: one keyed by plain key, one by appkey, group and name. registerBeanProperty picks the
 * registry by finding which property source supplied the value, and InnerConfigListener later
 * reads these lists to push changed values into beans. Each list holds a given bean and property
 * pair at most once.
 */
package com.dianping.lion.client.spring;

import com.dianping.lion.client.ConfigRepository;
import com.dianping.lion.client.spring.property.ConfigRepositoryPropertySource;
import com.dianping.lion.client.spring.property.LionPropertySource;
import com.dianping.lion.client.util.StringUtils;
import com.dianping.lion.common.constants.ConfigConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.env.CompositePropertySource;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySource;

public class BeanPropertyProcessor {

    /**
     * Maps a plain key to its bean properties, for values supplied by a LionPropertySource.
     */
    private static Map<String, List<BeanProperty>> propertyMap = new HashMap<String, List<BeanProperty>>();

    /**
     * Maps the joined appkey, group and name to bean properties, for values supplied by a
     * ConfigRepositoryPropertySource.
     */
    private static Map<String, List<BeanProperty>> namePropertyMap = new HashMap<String, List<BeanProperty>>();

    public static void registerBeanProperty(MutablePropertySources mutablePropertySources, String key, String beanName,
                                            String propertyName) {
        // Requires a CompositePropertySource registered under the name "LionPropertySources", and
        // its sources are tried in order.
        CompositePropertySource compositePropertySource = (CompositePropertySource) mutablePropertySources
                .get("LionPropertySources");
        Collection<PropertySource<?>> propertySources = compositePropertySource.getPropertySources();
        for (PropertySource<?> propertySource : propertySources) {
            Object result = propertySource.getProperty(key);
            // The first source of a recognised type that holds a non-null value decides the
            // registry. Sources of other types are passed over, and if none matches, nothing is
            // registered.
            if (result == null) {
                continue;
            }
            if (propertySource instanceof ConfigRepositoryPropertySource) {
                ConfigRepository repository = ((ConfigRepositoryPropertySource) propertySource)
                        .getSource();
                BeanPropertyProcessor.registerNameBeanProperty(repository.getAppkey(), repository.getGroup(), key,
                        beanName, propertyName);
                break;
            } else if (propertySource instanceof LionPropertySource) {
                BeanPropertyProcessor.registerKeyBeanProperty(key, beanName, propertyName);
                break;
            }
        }
    }

    public static void registerKeyBeanProperty(String key, String beanName, String propertyName) {
        List<BeanProperty> beanDataList = propertyMap.get(key);
        if (beanDataList == null) {
            beanDataList = new ArrayList<BeanProperty>();
            propertyMap.put(key, beanDataList);
        }
        BeanProperty beanData = new BeanProperty(beanName, propertyName);
        // contains relies on BeanProperty.equals, so registering the same bean and property twice
        // for a key keeps a single entry.
        if (!beanDataList.contains(beanData)) {
            beanDataList.add(beanData);
        }
    }

    public static void registerNameBeanProperty(String appkey, String group, String name, String beanName,
                                                String propertyName) {
        // Registration and lookup build the key with the same join call, so an entry registered
        // here for appkey "a", group "g" and name "k" is found by
        // getBeanPropertiesByNamespace("a", "g", "k").
        String jointKey = StringUtils.join(ConfigConstants.APPKEY_GROUP_SEPARATOR, appkey, group, name);
        List<BeanProperty> beanDataList = namePropertyMap.get(jointKey);
        if (beanDataList == null) {
            beanDataList = new ArrayList<BeanProperty>();
            namePropertyMap.put(jointKey, beanDataList);
        }
        BeanProperty beanData = new BeanProperty(beanName, propertyName);
        if (!beanDataList.contains(beanData)) {
            beanDataList.add(beanData);
        }
    }

    public static List<BeanProperty> getBeanPropertiesByKey(String key) {
        // Returns null rather than an empty list when nothing was registered, and otherwise
        // returns the registry's own list.
        return propertyMap.get(key);
    }

    public static List<BeanProperty> getBeanPropertiesByNamespace(String appkey, String group, String name) {
        String jointKey = StringUtils.join(ConfigConstants.APPKEY_GROUP_SEPARATOR, appkey, group, name);
        return namePropertyMap.get(jointKey);
    }
}
