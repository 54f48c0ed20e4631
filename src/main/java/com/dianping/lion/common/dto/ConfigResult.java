package com.dianping.lion.common.dto;

/**
 * One config entry as the server sends it. The old API names it by key ("project.name"), the
 * grouped API by name; modifyTime orders the old API, releaseId the grouped API and file configs.
 */
public class ConfigResult {

    private String key;
    private String name;
    private String value;
    private String tag;
    private Long modifyTime;
    private Long releaseId;
    private String conflictId;
    private String sha256;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Falls back to the key, so a value built from a key alone answers both.
     */
    public String getName() {
        return name != null ? name : key;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public Long getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Long modifyTime) {
        this.modifyTime = modifyTime;
    }

    public Long getReleaseId() {
        return releaseId;
    }

    public void setReleaseId(Long releaseId) {
        this.releaseId = releaseId;
    }

    public String getConflictId() {
        return conflictId;
    }

    public void setConflictId(String conflictId) {
        this.conflictId = conflictId;
    }

    /**
     * Base64 of the SHA-256 of the UTF-8 value; sent for file configs.
     */
    public String getSha256() {
        return sha256;
    }

    public void setSha256(String sha256) {
        this.sha256 = sha256;
    }

}
