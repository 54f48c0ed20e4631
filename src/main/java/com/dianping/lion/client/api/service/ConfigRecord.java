package com.dianping.lion.client.api.service;

import java.util.Date;

/**
 * One usage record posted to /uploadStat: the key, a digest of its value (never the value), when it
 * was modified and where it was loaded from.
 */
public class ConfigRecord {

    private String key;
    /**
     * Holds the digest described above, never the raw config value.
     */
    private String value;
    private Date date;
    private String source;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Date getDate() {
        // Returns the stored Date object itself; mutating it changes this record.
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

}
