/*
 * Identifies one grouped poll subscription. appkey, group and batchMode are fixed at construction;
 * name, releaseId and conflictId are set afterwards. equals and hashCode use appkey, group,
 * batchMode and name, so updating the release id after each poll keeps the object's place in a
 * HashMap or HashSet, while changing name after insertion would lose it.
 */
package com.dianping.lion.common.dto;

import com.dianping.lion.common.constants.BatchMode;

/**
 * What one grouped poll asks for: a whole appkey (PROJECT), one group (GROUP) or one name (KEY),
 * with the release id the client holds. Equality ignores release and conflict ids.
 */
public class PollNamespace {

    private String appkey;
    private String group;
    private BatchMode batchMode;
    private String name;
    private Long releaseId;
    private String conflictId;

    public PollNamespace(String appkey, String group, BatchMode batchMode) {
        this.appkey = appkey;
        this.group = group;
        this.batchMode = batchMode;
    }

    public String getAppkey() {
        return appkey;
    }

    public String getGroup() {
        return group;
    }

    public BatchMode getBatchMode() {
        return batchMode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PollNamespace)) {
            return false;
        }
        PollNamespace that = (PollNamespace) o;
        // batchMode is compared with == because enum constants are singletons; since name takes
        // part, two KEY namespaces for different names of one group are distinct.
        return eq(appkey, that.appkey) && eq(group, that.group) && batchMode == that.batchMode && eq(name, that.name);
    }

    private static boolean eq(Object a, Object b) {
        // Two nulls are equal; null and non-null are not.
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals with the usual 31 multiplier and null counted as 0,
        // so equal namespaces always hash alike.
        int h = appkey == null ? 0 : appkey.hashCode();
        h = 31 * h + (group == null ? 0 : group.hashCode());
        h = 31 * h + (batchMode == null ? 0 : batchMode.hashCode());
        return 31 * h + (name == null ? 0 : name.hashCode());
    }

    @Override
    public String toString() {
        // conflictId is left out of the text.
        return "PollNamespace[appkey=" + appkey + ",group=" + group + ",batchMode=" + batchMode + ",name=" + name
                + ",releaseId=" + releaseId + "]";
    }

}
