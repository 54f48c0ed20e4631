/*
 * Loads the SDK settings once, when the class is first used: the shipped file is read from the
 * classpath as UTF-8, then the optional override file is loaded into the same Properties, so its
 * keys replace the shipped ones and any keys it lacks keep their shipped values. The three HTTP
 * timeouts are parsed once into a RequestConfig that every caller shares. A missing file,
 * unreadable file or missing key throws IllegalStateException during class initialization, so the
 * first use of any getter fails.
 */
package com.sankuai.meituan.shangou.open.sdk.util;

import org.apache.http.client.config.RequestConfig;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The SDK's settings, read once from sg-open-sdk.properties on the classpath. The system property
 * sg.open.sdk.config may name a further properties file whose keys replace the shipped ones.
 */
public class PropertiesUtil {

    public static final String FILE_NAME = "sg-open-sdk.properties";

    public static final String OVERRIDE_FILE_PROPERTY = "sg.open.sdk.config";

    /**
     * This must stay above REQUEST_CONFIG, because static fields initialize in order and getInt
     * reads PROPERTIES; if the order were swapped, PROPERTIES would still be null.
     */
    private static final Properties PROPERTIES = load();

    /**
     * A missing timeout fails in get, and a non-numeric one makes Integer.parseInt throw
     * NumberFormatException; either way class loading fails.
     */
    private static final RequestConfig REQUEST_CONFIG = RequestConfig.custom()
            .setConnectTimeout(getInt("http.connect.timeout"))
            .setConnectionRequestTimeout(getInt("http.connection.request.timeout"))
            .setSocketTimeout(getInt("http.socket.timeout"))
            .build();

    private PropertiesUtil() {
    }

    private static Properties load() {
        Properties properties = new Properties();
        try (InputStream in = PropertiesUtil.class.getClassLoader().getResourceAsStream(FILE_NAME)) {
            if (in == null) {
                throw new IllegalStateException(FILE_NAME + " not found on the classpath");
            }
            // A Reader is used instead of a raw InputStream, so values are decoded as UTF-8 rather
            // than as ISO-8859-1.
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            String overrideFile = System.getProperty(OVERRIDE_FILE_PROPERTY);
            if (overrideFile != null) {
                // A missing override file raises FileNotFoundException, which is an IOException,
                // so it ends up in the catch below.
                try (Reader reader = new InputStreamReader(new FileInputStream(overrideFile), StandardCharsets.UTF_8)) {
                    properties.load(reader);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the SDK settings", e);
        }
        return properties;
    }

    private static String get(String key) {
        String value = PROPERTIES.getProperty(key);
        if (value == null) {
            throw new IllegalStateException("missing setting " + key + " in " + FILE_NAME);
        }
        // Trimming lets a value such as "5000 " still parse as an int.
        return value.trim();
    }

    private static int getInt(String key) {
        return Integer.parseInt(get(key));
    }

    /**
     * The platform's base URL without a trailing "/", e.g. http://127.0.0.1:18086.
     */
    public static String getUrlBase() {
        String url = get("url.base");
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * Directory of the token file.
     */
    public static String getTokenFilePath() {
        return get("token.file.path");
    }

    public static boolean getIsSig() {
        // Boolean.parseBoolean returns true only for "true" in any case; "yes", "1" and anything
        // else give false.
        return Boolean.parseBoolean(get("is.sig"));
    }

    /**
     * Timeouts (milliseconds) for every call to the platform.
     */
    public static RequestConfig getRequestConfig() {
        // Every call returns the same instance that was built at class load.
        return REQUEST_CONFIG;
    }
}
