package com.dianping.lion.client.util;

import com.dianping.lion.Environment;
import com.dianping.lion.common.constants.ConfigConstants;

/**
 * Tags of this client: its swimlane and its set (cell). The server may hold values tagged with a
 * swimlane or set name; "default" (or nothing) means no swimlane / no set.
 */
public class TagUtils {

    /**
     * Swimlane sent in polls, "default" when there is none.
     */
    public static String getSwimlaneValue() {
        String swimlane = StringUtils.trimToNull(Environment.getSwimlane());
        return swimlane == null ? ConfigConstants.SWIMLANE_DEFAULT_VALUE : swimlane;
    }

    /**
     * Set sent in polls, "default" when there is none.
     */
    public static String getSetValue() {
        String set = StringUtils.trimToNull(Environment.getCell());
        return set == null ? ConfigConstants.SET_DEFAULT_VALUE : set;
    }

    /**
     * Tag whose values win for this client: its swimlane, else its set, else null (untagged
     * values only).
     */
    public static String getTag() {
        String swimlane = getSwimlaneValue();
        if (!ConfigConstants.SWIMLANE_DEFAULT_VALUE.equals(swimlane)) {
            return swimlane;
        }
        String set = getSetValue();
        return ConfigConstants.SET_DEFAULT_VALUE.equals(set) ? null : set;
    }

    /**
     * Tag of the values shared by all sets ("default"), looked up after the client's own tag;
     * null for a client outside any set.
     */
    public static String getSetDefaultKey() {
        return ConfigConstants.SET_DEFAULT_VALUE.equals(getSetValue()) ? null : ConfigConstants.SET_DEFAULT_VALUE;
    }

}
