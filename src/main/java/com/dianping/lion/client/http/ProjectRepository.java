/*
 * Holds the GroupRepository for each group of one project, created lazily, together with a map
 * from each child group to the default group for groups whose notifications say they inherit. get
 * reads from the named group and, when the value is a null config and the group is recorded as
 * inheriting, falls back to the parent group. GetCallback processes the notifications of a GET
 * poll, creating the default group's repository on demand for a non-default origin group, and
 * updates the inherit map once the whole list is done.
 */
package com.dianping.lion.client.http;

import com.dianping.cat.Cat;
import com.dianping.lion.client.ConfigValue;
import com.dianping.lion.client.LionException;
import com.dianping.lion.client.http.domain.AbstractPollCallBack;
import com.dianping.lion.client.http.domain.PollTypeEnum;
import com.dianping.lion.client.log.Logger;
import com.dianping.lion.client.log.LoggerFactory;
import com.dianping.lion.client.util.ConfigUtils;
import com.dianping.lion.client.util.NamespaceUtils;
import com.dianping.lion.common.constants.ConfigConstants;
import com.dianping.lion.common.dto.ConfigNotification;
import com.dianping.lion.common.dto.PollNamespace;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ProjectRepository {
    private static Logger logger = LoggerFactory.getLogger(ProjectRepository.class);

    private String project;
    /**
     * Null until the first createGroupRepository call; get, getConfigs, getFromCache, sync, clear
     * and getGroupRepository use it without a null check, so a group must be created first.
     */
    private volatile ConcurrentMap<String, GroupRepository> repositories;
    private volatile ConcurrentMap<String, String> inheritGroups = new ConcurrentHashMap<String, String>();

    public ProjectRepository(String project) {
        try {
            this.project = project;
        } catch (Throwable e) {
            logger.error("Initialize ProjectManager Error!", e);
            throw e;
        }
    }

    /**
     * Synchronized, so concurrent calls for the same group yield one repository; an existing one
     * is returned unchanged.
     */
    public synchronized GroupRepository createGroupRepository(String group) {
        if (repositories == null) {
            repositories = new ConcurrentHashMap<String, GroupRepository>();
        }
        if (repositories.containsKey(group)) {
            return repositories.get(group);
        }
        GroupRepository repository = new GroupRepository(group, this);
        repositories.put(group, repository);
        return repository;
    }

    public ConfigValue get(String group, String name) throws Exception {
        // The group must already exist here, or the call on repository throws a
        // NullPointerException.
        GroupRepository repository = repositories.get(group);
        ConfigValue configValue = repository.get(name);

        boolean isInherit = inheritGroups.containsKey(group);
        // For example, when group "g1" is mapped to the default group, a null config in g1 is
        // looked up by name in the default group's repository.
        if (ConfigUtils.isNullConfig(configValue) && isInherit) {
            GroupRepository parentRepository = repositories.get(inheritGroups.get(group));
            configValue = parentRepository.get(name);
        }

        return configValue;
    }

    public List<ConfigValue> getConfigs(String group) throws Exception {
        GroupRepository repository = repositories.get(group);
        return repository.getConfigs();
    }

    ConfigValue getFromCache(String group, String key) {
        GroupRepository groupRepository = repositories.get(group);
        return groupRepository.getCache(key);
    }

    public synchronized void sync() {
        // Synchronized like createGroupRepository, so no group is added by that method during this
        // loop.
        for (GroupRepository repository : repositories.values()) {
            repository.sync();
        }
    }

    /**
     * Each group is cleared first, then the map and the recorded inheritance are emptied, so the
     * groups must be created again before any further use.
     */
    public void clear() {
        for (GroupRepository repository : repositories.values()) {
            repository.clear();
        }
        repositories.clear();
        inheritGroups.clear();
    }

    public String getProject() {
        return project;
    }

    public Set<String> getChildGroups() {
        // Returns the live key-set view of the inherit map, not a copy.
        return inheritGroups.keySet();
    }

    public GroupRepository getGroupRepository(String group) {
        return repositories.get(group);
    }

    public class GetCallback extends AbstractPollCallBack<List<ConfigNotification>> {

        private PollNamespace originPollNamespace;

        public GetCallback(PollNamespace pollNamespace) {
            this.originPollNamespace = pollNamespace;
        }

        @Override
        public void onFailed() {
            Cat.logEvent("LionGetFailed", "NewGetCallback_OnFailed_" + originPollNamespace.getAppkey() + "_" + originPollNamespace.getName());
            logger.warn(" appkey:{} name : {} get config failed.", originPollNamespace.getAppkey(), originPollNamespace.getName());

            // The failure notification carries only the appkey and group, and it is passed with
            // the original namespace to that group's remoteAccessFailed.
            ConfigNotification notification = new ConfigNotification();
            notification.setAppkey(originPollNamespace.getAppkey());
            notification.setGroup(originPollNamespace.getGroup());
            // Both group arguments are the origin group, so no repository is created here, and it
            // is null if the origin group was never created.
            GroupRepository repository = getGroupRepository(notification.getAppkey(), notification.getGroup(), originPollNamespace.getGroup());
            repository.remoteAccessFailed(originPollNamespace, notification);

        }

        @Override
        public void onSuccess(List<ConfigNotification> notificationList) {
            try {
                String originGroup = originPollNamespace.getGroup();
                boolean isInherit = false;
                for (ConfigNotification notification : notificationList) {
                    String notificationGroup = notification.getGroup();
                    GroupRepository repository = getGroupRepository(originPollNamespace.getAppkey(), originGroup, notificationGroup);
                    // Only a non-default group can mark inheritance.
                    if (!ConfigConstants.isDefaultGroup(notificationGroup)) {
                        // 当前 group 下的某些 key 继承默认组
                        if (notification.isInherit()) {
                            isInherit = true;
                        }
                    }
                    repository.updateCache(originPollNamespace, notification);
                }
                if (isInherit) {
                    // Recorded once after the loop, so one inheriting notification is enough to
                    // enable fallback for the whole group; a load without one ends the fallback.
                    inheritGroups.put(originGroup, ConfigConstants.DEFAULT_GROUP);
                } else {
                    inheritGroups.remove(originGroup);
                }
            } catch (LionException e) {
                logger.warn(e.getMessage());
            } catch (Throwable e) {
                logger.error("failed to update configs for project: " + originPollNamespace.getAppkey() + ", group: " + originPollNamespace.getGroup(), e);
            }
        }

        @Override
        public PollTypeEnum getPollType() {
            return PollTypeEnum.GET;
        }

        /**
         * Looks up the notification's group. When a non-default origin group receives a
         * notification for a default group that does not exist yet, that repository is created,
         * except for black-listed appkeys, which throw LionException. In every other case a
         * missing group returns null.
         */
        private GroupRepository getGroupRepository(String appkey, String originGroup, String notificationGroup) {
            GroupRepository repository = repositories.get(notificationGroup);
            if (!ConfigConstants.isDefaultGroup(originGroup) && ConfigConstants.isDefaultGroup(notificationGroup) && repository == null) {
                if (NamespaceUtils.isBlackProject(appkey)) {
                    throw new LionException("black appkey not support inherit group, appkey:" + appkey + ", group:" + originGroup + ", 参考FAQ: https://docs.example/faq");
                }
                repository = createGroupRepository(notificationGroup);
            }
            return repository;
        }

    }

}
