/*
 * Base for config loader factories: it copies matching string settings onto a new loader's
 * declared bean properties with Jodd BeanUtil, then runs the loader's init method. Properties are
 * set before the init call, so the init method sees the configured values.
 */
package com.dianping.lion.client.spi;

import com.dianping.lion.client.log.LoggerLoader;
import com.dianping.lion.client.util.ReflectionUtils;

import java.lang.reflect.Method;
import java.util.Map;

import jodd.bean.BeanUtil;

import org.apache.logging.log4j.Logger;

public abstract class AbstractConfigLoaderFactory implements ConfigLoaderFactory {

    protected Logger logger = LoggerLoader.getLogger(getClass());

    protected ConfigLoader initConfigLoader(ConfigLoader configLoader, Map<String, String> loaderConfigs) throws Exception {
        populateProperties(configLoader, loaderConfigs);
        initConfigLoader(configLoader);
        return configLoader;
    }

    protected void populateProperties(ConfigLoader configLoader, Map<String, String> loaderConfigs) {
        for (Map.Entry<String, String> config : loaderConfigs.entrySet()) {
            // Keys with no matching declared property are skipped silently, so unknown settings
            // cause no error.
            if (BeanUtil.hasDeclaredProperty(configLoader, config.getKey())) {
                BeanUtil.setDeclaredProperty(configLoader, config.getKey(), config.getValue());
            }
        }
    }

    protected void initConfigLoader(ConfigLoader configLoader) throws Exception {
        // A loader class without @Initialize is returned without any init call.
        Initialize init = ReflectionUtils.getAnnotation(configLoader.getClass(), Initialize.class);
        if (init != null) {
            String initMethodName = init.value();
            // An explicitly empty annotation value falls back to the method name "initialize".
            if (initMethodName.length() == 0) {
                initMethodName = "initialize";
            }
            Method initMethod = ReflectionUtils.getMethod(configLoader.getClass(), initMethodName);
            // A missing method is skipped; an exception thrown by the method itself propagates to
            // the caller wrapped by reflection.
            if (initMethod != null) {
                initMethod.invoke(configLoader);
            }
        }
    }
}
