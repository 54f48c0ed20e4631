package com.dianping.lion.client.util;

import com.dianping.lion.Environment;

/**
 * Default address of the meta server per environment; the system property lion.meta.url
 * overrides it (see MetaConfigManager).
 */
public class LionEnvHttpServersUtil {

    private static final String ONLINE_META_HOST = "lion-meta.example";

    /**
     * prod and staging share the online meta server; every other environment has its own,
     * e.g. lion-meta.test.example for test, lion-meta.dev.example when no environment is known.
     */
    public static String getLionMetaHost() {
        if (Environment.isOnlineEnv()) {
            return ONLINE_META_HOST;
        }
        String env = StringUtils.trimToNull(Environment.getEnvironment());
        return "lion-meta." + (env == null ? Environment.ENV_DEV : env.toLowerCase()) + ".example";
    }

}
