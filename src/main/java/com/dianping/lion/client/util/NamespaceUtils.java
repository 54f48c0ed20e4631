package com.dianping.lion.client.util;

import com.dianping.lion.Environment;
import com.dianping.lion.client.meta.MetaConfigManager;

/**
 * Classifies projects (appkeys): the running app itself, the "ds" project, and the black and arch
 * lists of the meta settings blackProjects and archComponents (comma separated, read on every
 * call so that meta refreshes apply).
 */
public class NamespaceUtils {

    private static final String DS_PROJECT = "ds";

    public static boolean isSelfProject(String project) {
        String appName = Environment.getAppName();
        return appName != null && appName.equals(project);
    }

    public static boolean isDsProject(String project) {
        return DS_PROJECT.equals(project);
    }

    public static boolean isBlackProject(String project) {
        return inList(MetaConfigManager.getInstance().getBlackProjects(), project);
    }

    /**
     * Arch components are the shared frameworks whose keys an app may override under its own
     * prefix.
     */
    public static boolean isArchProject(String project) {
        return inList(MetaConfigManager.getInstance().getArchComponents(), project);
    }

    private static boolean inList(String list, String project) {
        if (list == null || StringUtils.isBlank(project)) {
            return false;
        }
        for (String item : list.split(",")) {
            if (item.trim().equals(project)) {
                return true;
            }
        }
        return false;
    }

}
