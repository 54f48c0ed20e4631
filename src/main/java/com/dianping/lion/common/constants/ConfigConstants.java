/*
 * Holds default values for region, swimlane, set and group, and builds a namespace by joining an
 * appkey and a group with a separator.
 */
package com.dianping.lion.common.constants;

import com.dianping.lion.common.util.StringUtils;

public class ConfigConstants {

    public static final String REGION_DEFAULT_VALUE = "default";

    public static final String SWIMLANE_DEFAULT_VALUE = "default";

    public static final String SET_DEFAULT_VALUE = "default";

    // name of the default group
    public static String DEFAULT_GROUP = "default";

    /**
     * Unlike the final constants above, this separator and DEFAULT_GROUP are non-final statics, so
     * reassigning either changes isDefaultGroup and assembleNamespace for every caller.
     */
    public static String APPKEY_GROUP_SEPARATOR = "+";

    public static boolean isDefaultGroup(String group) {
        // A null group yields false, because equals is called on the constant rather than on the
        // argument.
        return DEFAULT_GROUP.equals(group);
    }

    public static String assembleNamespace(String appkey, String group) {
        return StringUtils.join(APPKEY_GROUP_SEPARATOR, appkey, group);
    }

}
