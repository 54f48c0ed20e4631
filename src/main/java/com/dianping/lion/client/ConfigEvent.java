package com.dianping.lion.client;

/**
 * A change of one config: new and old value of a key. Events of the old API carry the full key;
 * grouped events carry appkey, group and the name as key.
 */
public class ConfigEvent {

    private String appkey;
    private String group;
    private String key;
    private ConfigValue configValue;
    private ConfigValue oldConfigValue;
    /**
     * Every event starts as CONFIG_CHANGE, and only setType changes it.
     */
    private ConfigEventType type = ConfigEventType.CONFIG_CHANGE;
    private boolean oldVersion;

    public ConfigEvent(String key, ConfigValue configValue, ConfigValue oldConfigValue) {
        this.key = key;
        this.configValue = configValue;
        this.oldConfigValue = oldConfigValue;
        // The five-argument constructor delegates here and then resets this flag to false.
        this.oldVersion = true;
    }

    public ConfigEvent(String appkey, String group, String key, ConfigValue configValue, ConfigValue oldConfigValue) {
        this(key, configValue, oldConfigValue);
        this.appkey = appkey;
        this.group = group;
        // This must follow the this(...) call, which has just set the flag to true.
        this.oldVersion = false;
    }

    public String getAppkey() {
        return appkey;
    }

    public String getGroup() {
        return group;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * The new value, null when the config was deleted.
     */
    public String getValue() {
        return configValue == null ? null : configValue.getValue();
    }

    public String getOldValue() {
        // Null when there is no old value. ConfigManagerImpl fills it in from its cache before
        // notifying.
        return oldConfigValue == null ? null : oldConfigValue.getValue();
    }

    public ConfigValue getConfigValue() {
        return configValue;
    }

    public void setConfigValue(ConfigValue configValue) {
        this.configValue = configValue;
    }

    public ConfigValue getOldConfigValue() {
        return oldConfigValue;
    }

    public void setOldConfigValue(ConfigValue oldConfigValue) {
        this.oldConfigValue = oldConfigValue;
    }

    /**
     * CONFIG_FALL_BACK when the key lost its own value (deleted, falling back to a default).
     */
    public ConfigEventType getType() {
        return type;
    }

    public void setType(ConfigEventType type) {
        this.type = type;
    }

    public boolean isOldVersion() {
        return oldVersion;
    }

    @Override
    public String toString() {
        // Old-version events print without appkey and group.
        return "ConfigEvent[" + (oldVersion ? "" : "appkey=" + appkey + ",group=" + group + ",") + "key=" + key
                + ",type=" + type + ",value=" + configValue + ",oldValue=" + oldConfigValue + "]";
    }

}
