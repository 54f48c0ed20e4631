package com.dianping.lion.client.util;

import java.io.IOException;
import java.util.Properties;

/**
 * Version of this client library, as reported to the meta server and in the startup log.
 */
public class VersionUtils {

    private static final String POM_PROPERTIES = "META-INF/maven/com.dianping.lion/client-sdks/pom.properties";
    private static final String UNKNOWN = "unknown";

    private static volatile String version;

    /**
     * The jar manifest's Implementation-Version, else the version in the pom.properties Maven puts
     * into the jar, else "unknown" (e.g. when run from a classes directory).
     */
    public static String getCurrentVersion() {
        if (version == null) {
            version = findVersion();
        }
        return version;
    }

    private static String findVersion() {
        Package pkg = VersionUtils.class.getPackage();
        if (pkg != null && StringUtils.isNotEmpty(pkg.getImplementationVersion())) {
            return pkg.getImplementationVersion();
        }
        try {
            Properties props = PropertiesUtils.loadFromClassPath(POM_PROPERTIES);
            if (props != null && StringUtils.isNotEmpty(props.getProperty("version"))) {
                return props.getProperty("version");
            }
        } catch (IOException e) {
            // unreadable: unknown
        }
        return UNKNOWN;
    }

}
