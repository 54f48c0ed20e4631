/*
 * Serves as the process-wide registry that creates a ConfigRepository for each appkey/group
 * namespace and a ProjectRepository for each appkey, with one group repository per group. It also
 * relays HTTP config-change events to registered loader listeners after recording monitoring data.
 * An event is acted on only when its namespace has already been created through
 * getConfigRepository. clear drops all repositories but keeps the listeners.
 */
package com.dianping.lion.client;

import com.dianping.lion.client.http.HttpConstants;
import com.dianping.lion.client.http.ProjectRepository;
import com.dianping.lion.client.log.Logger;
import com.dianping.lion.client.log.LoggerFactory;
import com.dianping.lion.client.monitor.Monitor;
import com.dianping.lion.client.monitor.MonitorLoader;
import com.dianping.lion.client.spi.ConfigLoaderListenable;
import com.dianping.lion.client.spi.ConfigLoaderListener;
import com.dianping.lion.client.spi.Named;
import com.dianping.lion.client.util.ConfigUtils;
import com.dianping.lion.client.util.KeyUtils;
import com.dianping.lion.client.util.StringUtils;
import com.dianping.lion.common.constants.ConfigConstants;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ConfigRepositoryManager implements ConfigLoaderListenable, Named {

	private Logger logger = LoggerFactory.getLogger(getClass());
	private Monitor monitor = MonitorLoader.getMonitor();

	/**
	 * The key is the appkey and group joined by ConfigConstants.APPKEY_GROUP_SEPARATOR.
	 */
	private Map<String, ConfigRepository> repositories = new ConcurrentHashMap<String, ConfigRepository>();
	private ConcurrentMap<String, ProjectRepository> projectRepositories;

	private static final Object VALUE = new Object();
	/**
	 * This map is used as a concurrent set of listeners, with VALUE as the placeholder value.
	 */
	private ConcurrentMap<ConfigLoaderListener, Object> configLoaderListeners = new ConcurrentHashMap<ConfigLoaderListener, Object>();

	private ConfigRepositoryManager() {
		projectRepositories = new ConcurrentHashMap<String, ProjectRepository>();
	}

	public ConfigRepository getConfigRepository(String appkey, String group) {
		String namespace = StringUtils.join(ConfigConstants.APPKEY_GROUP_SEPARATOR, appkey, group);
		ConfigRepository repository = repositories.get(namespace);
		if (repository == null) {
			// The second check under the instance lock ensures a namespace is created, and its
			// group registered, only once.
			synchronized (this) {
				repository = repositories.get(namespace);
				if (repository == null) {
					repository = new ConfigRepository(appkey, group);
					repositories.put(namespace, repository);

					//新建ProjectRepository
					ProjectRepository projectRepository;
					// Groups of the same appkey share a single ProjectRepository;
					// createGroupRepository runs once for each new namespace.
					if (projectRepositories.containsKey(appkey)) {
						projectRepository = projectRepositories.get(appkey);
					} else {
						projectRepository = new ProjectRepository(appkey);
						projectRepositories.put(appkey, projectRepository);
					}
					projectRepository.createGroupRepository(group);
				}
			}
		}
		return repository;
	}

	public boolean isInit(String appkey, String group) {
		String namespace = StringUtils.join(ConfigConstants.APPKEY_GROUP_SEPARATOR, appkey, group);
		return repositories.containsKey(namespace);
	}

	public ProjectRepository getProjectRepository(String appkey) {
		return projectRepositories.get(appkey);
	}

	public ConcurrentMap<String, ProjectRepository> getProjectRepositories() {
		return projectRepositories;
	}

	public void clear() {
		repositories.clear();
		// Each ProjectRepository is cleared before the map is emptied.
		for (ProjectRepository projectRepository : projectRepositories.values()) {
			projectRepository.clear();
		}
		projectRepositories.clear();
	}

	public void configChanged(ConfigEvent ce) {
		// Events for namespaces that were never created are dropped entirely, with no monitoring
		// and no listener notification.
		if (isInit(ce.getAppkey(), ce.getGroup())) {
			//config change监控
			String eventName = StringUtils.join(ConfigConstants.APPKEY_GROUP_SEPARATOR, ce.getAppkey(), ce.getGroup(), ce.getKey());
			monitor.logEvent("Lion.ConfigChange.HTTP.V2",
					eventName,
					Monitor.SUCCESS,
					KeyUtils.escape(ce.getKey(), ce.getValue()));

			if (!ConfigUtils.isNullConfig(ce.getConfigValue())) {
				//config change latency监控，单位毫秒ms
				Long duration = System.currentTimeMillis() - ce.getConfigValue().getModifyTime();
				String flag;
				//时间差可能为负值
				if (duration < 0) {
					flag = "-";
					duration = -duration;
				} else {
					flag = "+";
				}
				monitor.logTransaction("Lion.ConfigChange.Latency.V2", flag + this.getName(), duration);
			}

			logger.info(">>>>>>config change from http v2: " + ce);

			//发送通知
			fireConfigChanged(this.getName(), ce);
		}
	}

	@Override
	public void addConfigLoaderListener(ConfigLoaderListener configLoaderListener) {
		this.configLoaderListeners.put(configLoaderListener, VALUE);
	}

	@Override
	public void removeConfigLoaderListener(ConfigLoaderListener configLoaderListener) {
		this.configLoaderListeners.remove(configLoaderListener);
	}

	@Override
	public void fireStateChanged(int newState) {
		// The keySet iteration of a ConcurrentHashMap is weakly consistent, so a listener added
		// during the loop may or may not be called.
		for (ConfigLoaderListener cll : configLoaderListeners.keySet()) {
			cll.stateChanged(newState);
		}
	}

	@Override
	public void fireConfigChanged(String sourceType, ConfigEvent configEvent) {
		for (ConfigLoaderListener cll : configLoaderListeners.keySet()) {
			cll.configChanged(sourceType, configEvent);
		}
	}

	/**
	 * 单例(Initialization on Demand Holder)
	 */
	private static class ConfigRepositoryManagerHolder {
		private static ConfigRepositoryManager instance = new ConfigRepositoryManager();
	}

	/**
	 * The holder class is loaded on the first call, and the JVM's class-initialization guarantee
	 * creates exactly one instance.
	 */
	public static ConfigRepositoryManager getInstance() {
		return ConfigRepositoryManagerHolder.instance;
	}

	@Override
	public String getName() {
		// This name is passed to listeners as the sourceType and is also used in the latency
		// transaction name.
		return HttpConstants.SOURCE;
	}

}
