/*
 * Exposes the process's app name, properties and deployment environment as static lookups computed
 * once when the class loads. The static initializer reads app.properties and asks
 * EnvironmentLoader for an Appenv holding two names for the environment: an older deployenv (dev,
 * alpha, qa, performance, prelease, product) and a newer env (dev, test, ppe, staging, prod). Most
 * of the is...Env checks accept either naming. Swimlane and cell prefer MetaConfigManager's
 * non-null values over the Appenv's.
 */
package com.dianping.lion;

import com.dianping.lion.client.meta.MetaConfigManager;
import com.dianping.lion.client.util.PropertiesUtils;
import com.dianping.lion.client.util.StringUtils;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class Environment {

    public static final String ENV_PRODUCT = "product";
    public static final String ENV_PRELEASE = "prelease";
    public static final String ENV_PERFORMANCE = "performance";
    public static final String ENV_QA = "qa";
    public static final String ENV_ALPHA = "alpha";
    public static final String ENV_DEV = "dev";

    public static final String ENV_TEST = "test";
    public static final String ENV_PPE = "ppe";
    public static final String ENV_STAGING = "staging";
    public static final String ENV_PROD = "prod";

    /**
     * Never null after class init: it is replaced by an empty Properties when neither location
     * yields one, so getProperty cannot fail on it.
     */
    private static Properties props;
    private static String appName;
    private static EnvironmentLoader.Appenv appenv;

    static {
        // The classpath copy wins, and the file-system path is tried only when the classpath load
        // returns null. Both calls share one try, so an exception from the classpath load skips
        // the file-system attempt and leaves props null.
        try {
            props = PropertiesUtils.loadFromClassPath("META-INF/app.properties");
            if (props == null) {
                props = PropertiesUtils.loadFromFileSystem("/data/webapps/config/app.properties");
            }
        } catch (Throwable e) {
            System.err.println("failed to load app.properties");
            e.printStackTrace();
        }

        // Precedence is the lion.app.name system property, then lion.app.name in app.properties,
        // then app.name there. When no app.properties was loaded, the system property value is
        // kept as it is, without trimToNull.
        appName = System.getProperty("lion.app.name");
        if (props != null) {
            if (StringUtils.isEmpty(appName)) {
                appName = props.getProperty("lion.app.name");
            }
            if (StringUtils.isEmpty(appName)) {
                appName = props.getProperty("app.name");
            }
            appName = StringUtils.trimToNull(appName);
        } else {
            props = new Properties();
        }

        // Loaded last and unconditionally; the env checks, getSwimlane and getCell all read this
        // object, so an exception here fails class initialization.
        appenv = EnvironmentLoader.loadAppenv();
    }

    public static String getProperty(String key) {
        return props.getProperty(key);
    }

    public static String getAppName() {
        return appName;
    }

    /**
     * @Deprecated it will return dev, prelease, product
     * */
    @Deprecated
    public static String getEnv() {
        // Can differ from getEnvironment when the lion.env system property is set, because that
        // override changes only env and leaves deployenv as read from the file.
        return appenv.getDeployenv();
    }

    /**
     * get lion environment
     * @return dev, test, ppe, staging, prod
     */
    public static String getEnvironment() {
        return appenv.getEnv();
    }

    public static String getSwimlane() {
        // A non-null MetaConfigManager swimlane wins; otherwise the value read from the appenv
        // file is returned, which may be null.
        return MetaConfigManager.getInstance().getSwimlane() == null ? appenv.getSwimlane() : MetaConfigManager.getInstance().getSwimlane();
    }

    public static String getCell() {
        // Same precedence for the cell: MetaConfigManager's set, else the Appenv set, which
        // EnvironmentLoader fills from a non-empty cell key when one is present.
        return MetaConfigManager.getInstance().getSet() == null ? appenv.getSet() : MetaConfigManager.getInstance().getSet();
    }

    public static String getZKAddress() {
        return MetaConfigManager.getInstance().getZookeeperAddress();
    }

    public static boolean isOnlineEnv() {
        // True for product/prod and staging; every other environment, including performance and
        // alpha, counts as offline.
        return isProductEnv() || isStagingEnv();
    }

    public static boolean isOfflineEnv() {
        return !isOnlineEnv();
    }

    public static boolean isDevEnv() {
        // Matches either naming, so deployenv=dev or env=dev is enough on its own.
        return ENV_DEV.equalsIgnoreCase(appenv.getDeployenv()) || ENV_DEV.equalsIgnoreCase(appenv.getEnv());
    }

    public static boolean isAlphaEnv() {
        return ENV_ALPHA.equalsIgnoreCase(appenv.getDeployenv());
    }

    public static boolean isQaEnv() {
        return ENV_QA.equalsIgnoreCase(appenv.getDeployenv()) || ENV_TEST.equalsIgnoreCase(appenv.getEnv());
    }

    public static boolean isTestEnv() {
        // Same test as isQaEnv: the old name qa or the new name test.
        return ENV_QA.equalsIgnoreCase(appenv.getDeployenv()) || ENV_TEST.equalsIgnoreCase(appenv.getEnv());
    }

    public static boolean isPerformanceEnv() {
        return ENV_PERFORMANCE.equalsIgnoreCase(appenv.getDeployenv());
    }

    public static boolean isPreleaseEnv() {
        return ENV_PRELEASE.equalsIgnoreCase(appenv.getDeployenv()) || ENV_PPE.equalsIgnoreCase(appenv.getEnv());
    }

    public static boolean isPpeEnv() {
        // Same test as isPreleaseEnv.
        return ENV_PRELEASE.equalsIgnoreCase(appenv.getDeployenv())  || ENV_PPE.equalsIgnoreCase(appenv.getEnv());
    }

    public static boolean isProductEnv() {
        return ENV_PRODUCT.equalsIgnoreCase(appenv.getDeployenv()) || ENV_PROD.equalsIgnoreCase(appenv.getEnv());
    }

    public static boolean isStagingEnv() {
        // Only the new name is checked, as staging has no deployenv constant.
        return ENV_STAGING.equalsIgnoreCase(appenv.getEnv());
    }

    /**
     * @Deprecated 仅供老版本使用 <br>
     * return dev,alpha,qa,performance,prelease,product
     */
    @Deprecated
    public static Set<String> getEnvNames() {
        // Builds a new mutable set on each call, so callers may change it without affecting other
        // callers.
        Set<String> envs = new HashSet<>();
        envs.add(ENV_DEV);
        envs.add(ENV_ALPHA);
        envs.add(ENV_QA);
        envs.add(ENV_PERFORMANCE);
        envs.add(ENV_PRELEASE);
        envs.add(ENV_PRODUCT);
        return envs;
    }

    /**
     * return dev,test, ppe, staging, prod
     */
    public static Set<String> getEnvironmentNames() {
        Set<String> envs = new HashSet<>();
        envs.add(ENV_DEV);
        envs.add(ENV_TEST);
        envs.add(ENV_PPE);
        envs.add(ENV_STAGING);
        envs.add(ENV_PROD);
        return envs;
    }

}
