package com.dianping.lion.client.util;

import com.dianping.lion.client.log.Logger;
import com.dianping.lion.client.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

/**
 * Finds the implementations of an extension interface through java.util.ServiceLoader, i.e. the
 * class names listed in META-INF/services/&lt;interface name&gt; on the class path.
 */
public class ExtensionLoader {

    private static final Logger logger = LoggerFactory.getLogger(ExtensionLoader.class);

    /**
     * A new instance of each registered implementation, in class-path order; an implementation
     * that cannot be loaded or created is logged and left out.
     */
    public static <T> List<T> getExtensionList(Class<T> clazz) {
        // The context class loader is tried first so that implementations visible only to it are
        // found. The interface's own loader is used when none is set.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = clazz.getClassLoader();
        }
        List<T> extensions = new ArrayList<T>();
        Iterator<T> iterator = ServiceLoader.load(clazz, loader).iterator();
        // ServiceLoader can throw ServiceConfigurationError from hasNext as well as next, so both
        // run inside the try. One bad entry is skipped and the loop continues.
        while (true) {
            try {
                if (!iterator.hasNext()) {
                    break;
                }
                T extension = iterator.next();
                extensions.add(extension);
                logger.info("loaded extension " + extension.getClass().getName() + " of " + clazz.getName());
            } catch (ServiceConfigurationError e) {
                logger.error("failed to load an extension of " + clazz.getName(), e);
            }
        }
        return extensions;
    }

}
