package com.dianping.lion.client.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

/**
 * Reads properties files (UTF-8); a missing file gives null, a broken one an IOException. Kept free
 * of logging because Environment uses it while the log system is being set up.
 */
public class PropertiesUtils {

    /**
     * Looks the resource up through the context class loader, then through the loader of this
     * class.
     */
    public static Properties loadFromClassPath(String resource) throws IOException {
        URL url = null;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader != null) {
            url = loader.getResource(resource);
        }
        if (url == null) {
            url = PropertiesUtils.class.getClassLoader().getResource(resource);
        }
        if (url == null) {
            return null;
        }
        InputStream in = url.openStream();
        try {
            return load(in);
        } finally {
            in.close();
        }
    }

    public static Properties loadFromFileSystem(String path) throws IOException {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        InputStream in = new FileInputStream(file);
        try {
            return load(in);
        } finally {
            in.close();
        }
    }

    private static Properties load(InputStream in) throws IOException {
        Properties props = new Properties();
        Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
        props.load(reader);
        return props;
    }

    /**
     * A missing map, key or blank value gives the default; otherwise "true" (any case) is true and
     * everything else false.
     */
    public static boolean getBoolean(Map<String, String> properties, String key, boolean defaultValue) {
        String value = properties == null ? null : StringUtils.trimToNull(properties.get(key));
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

}
