package com.dianping.lion.common.dto;

import java.util.List;

/**
 * The configs of one appkey and group in a grouped poll answer. inherit is set on a non-default
 * group that falls back to the default group for names it lacks.
 */
public class ConfigNotification<T> {

    private String appkey;
    private String group;
    private boolean inherit;
    private List<T> configs;

    public String getAppkey() {
        return appkey;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public boolean isInherit() {
        return inherit;
    }

    public void setInherit(boolean inherit) {
        this.inherit = inherit;
    }

    public List<T> getConfigs() {
        return configs;
    }

    public void setConfigs(List<T> configs) {
        this.configs = configs;
    }

    @Override
    public String toString() {
        return "ConfigNotification[appkey=" + appkey + ",group=" + group + ",inherit=" + inherit + ",configs="
                + (configs == null ? 0 : configs.size()) + "]";
    }

}
