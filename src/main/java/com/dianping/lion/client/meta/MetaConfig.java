/*
 * Mutable holder for the client's meta settings: server lists, enable flags, intervals, poll
 * timeout, swimlane, set, and the component and project lists. Every field is a boxed or reference
 * type, so each one stays null until its setter is called. No defaults, parsing or validation
 * happen here; each value is stored and returned as given.
 */
package com.dianping.lion.client.meta;

public class MetaConfig {
    private String httpServers;
    /**
     * A boxed Boolean, so null (never set) stays distinct from an explicit false, and unboxing a
     * null getter result throws NullPointerException.
     */
    private Boolean httpEnabled;
    private String zkserver;
    private Boolean zookeeperEnabled;
    private String uploadServers;
    /**
     * Interval and timeout values are kept as given with no lower bound; the minimums in
     * MetaConfigManager's getters are not applied to this holder.
     */
    private Integer uploadInterval;
    private Integer syncInterval;
    private Integer pollTimeout;
    private String swimlane;
    /**
     * The field is named set, so its accessors are getSet and setSet; they have nothing to do with
     * java.util.Set.
     */
    private String set;
    private String archComponents;
    /**
     * The project lists are kept as raw strings, and any splitting into separate entries is left
     * to whoever reads them.
     */
    private String whiteProjects;
    private String blackProjects;

    /**
     * The no-argument constructor leaves every field null, so a new instance holds no settings
     * until its setters are called.
     */
    public MetaConfig() {
    }


    public String getHttpServers() {
        return httpServers;
    }

    public void setHttpServers(String httpServers) {
        this.httpServers = httpServers;
    }

    public Boolean getHttpEnabled() {
        return httpEnabled;
    }

    public void setHttpEnabled(Boolean httpEnabled) {
        this.httpEnabled = httpEnabled;
    }

    public String getZkserver() {
        return zkserver;
    }

    public void setZkserver(String zkserver) {
        this.zkserver = zkserver;
    }

    public Boolean getZookeeperEnabled() {
        return zookeeperEnabled;
    }

    public void setZookeeperEnabled(Boolean zookeeperEnabled) {
        this.zookeeperEnabled = zookeeperEnabled;
    }

    public String getUploadServers() {
        return uploadServers;
    }

    public void setUploadServers(String uploadServers) {
        this.uploadServers = uploadServers;
    }

    public Integer getUploadInterval() {
        return uploadInterval;
    }

    public void setUploadInterval(Integer uploadInterval) {
        this.uploadInterval = uploadInterval;
    }

    public Integer getSyncInterval() {
        return syncInterval;
    }

    public void setSyncInterval(Integer syncInterval) {
        this.syncInterval = syncInterval;
    }

    public Integer getPollTimeout() {
        return pollTimeout;
    }

    public void setPollTimeout(Integer pollTimeout) {
        this.pollTimeout = pollTimeout;
    }

    public String getSwimlane() {
        return swimlane;
    }

    public void setSwimlane(String swimlane) {
        this.swimlane = swimlane;
    }

    public String getSet() {
        return set;
    }

    public void setSet(String set) {
        this.set = set;
    }

    public String getArchComponents() {
        return archComponents;
    }

    public void setArchComponents(String archComponents) {
        this.archComponents = archComponents;
    }

    public String getWhiteProjects() {
        return whiteProjects;
    }

    public void setWhiteProjects(String whiteProjects) {
        this.whiteProjects = whiteProjects;
    }

    public String getBlackProjects() {
        return blackProjects;
    }

    public void setBlackProjects(String blackProjects) {
        this.blackProjects = blackProjects;
    }
}
