/*
 * Extends the server's ConfigResult with three fields that exist only on the client: the source
 * the entry came from, the ConfigContext of the lookup, and a flag for a last-working copy.
 * Context and the flag are marked @JsonIgnore, so of the three only source is written or read by
 * Jackson, and unknown properties are skipped when reading.
 */
package com.dianping.lion.client;

import com.dianping.lion.client.util.KeyUtils;
import com.dianping.lion.common.dto.ConfigResult;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A config entry on the client: the server's fields plus where it was loaded from (source, the
 * lookup context, and whether it is a last-working copy read back from disk).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfigValue extends ConfigResult {

    private String source;
    private ConfigContext context;
    private boolean lastWorkingConfig;

    public ConfigValue() {
    }

    /**
     * Sets only key, value and source; the other server fields such as modify time and release id
     * stay unset.
     */
    public ConfigValue(String key, String value, String source) {
        setKey(key);
        setValue(value);
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    @JsonIgnore
    public ConfigContext getContext() {
        return context;
    }

    @JsonIgnore
    public void setContext(ConfigContext context) {
        this.context = context;
    }

    @JsonIgnore
    public boolean isLastWorkingConfig() {
        return lastWorkingConfig;
    }

    @JsonIgnore
    public void setLastWorkingConfig(boolean lastWorkingConfig) {
        this.lastWorkingConfig = lastWorkingConfig;
    }

    @Override
    public String toString() {
        // The value goes through KeyUtils.escape together with its key, and the tag is printed
        // only when it is non-null.
        return "ConfigValue[key=" + getKey() + ",name=" + getName() + ",value=" + KeyUtils.escape(getKey(), getValue())
                + ",source=" + source + ",modifyTime=" + getModifyTime() + ",releaseId=" + getReleaseId()
                + (getTag() == null ? "" : ",tag=" + getTag()) + "]";
    }

}
