/*
 * Pushes changed configuration values into Spring beans. Each event is matched to the bean
 * properties that BeanPropertyProcessor recorded, and each matching property is set on its bean
 * through a BeanWrapper. Old-version events are looked up by plain key, and all others by appkey,
 * group and key.
 */
package com.dianping.lion.client.spring;

import com.dianping.lion.client.ConfigEvent;
import com.dianping.lion.client.ConfigListener;

import java.util.List;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.BeanFactory;

public class InnerConfigListener implements ConfigListener {
    private BeanFactory beanFactory;

    public InnerConfigListener(BeanFactory beanFactory) {
        this.beanFactory = beanFactory;
    }

    @Override
    public void configChanged(ConfigEvent configEvent) {
        // 旧版本配置信息
        if (configEvent.isOldVersion()) {
            List<BeanProperty> beanProperties = BeanPropertyProcessor.getBeanPropertiesByKey(configEvent.getKey());
            updatePropertyValue(beanProperties, configEvent);
        } else { // 新版本配置信息
            List<BeanProperty> beanProperties = BeanPropertyProcessor.getBeanPropertiesByNamespace(
                    configEvent.getAppkey(), configEvent.getGroup(), configEvent.getKey());
            updatePropertyValue(beanProperties, configEvent);
        }
    }

    private void updatePropertyValue(List<BeanProperty> beanProperties, ConfigEvent configEvent) {
        // A null list means no bean was registered for this key, so the event is ignored.
        if (beanProperties != null) {
            for (BeanProperty bd : beanProperties) {
                Object bean = beanFactory.getBean(bd.getBean());
                if (bean != null) {
                    BeanWrapper bw = new BeanWrapperImpl(bean);
                    // BeanWrapperImpl converts the event value to the property's declared type, so
                    // a string such as "30" can set an int property.
                    bw.setPropertyValue(bd.getProperty(), configEvent.getValue());
                }
            }
        }
    }
}
