/*
 * Serves configuration values fetched over HTTP. Single keys resolve through a lazily created
 * ProjectManager per project, while appkey/group lookups go to the shared
 * ConfigRepositoryManager's repositories. Every key read through the single-key path is remembered
 * in usedConfigs, and configChanged forwards change events only for those keys. A one-thread
 * executor runs SyncTask, which sleeps a jittered interval and then calls syncAll to pull every
 * known manager and repository. The meta setting "httpEnabled" tears all of this down, or rebuilds
 * it through initialize, which replaces the collections and the executor instead of reusing them.
 */
package com.dianping.lion.client.http;

import com.dianping.lion.Environment;
import com.dianping.lion.client.ConfigEvent;
import com.dianping.lion.client.ConfigRepositoryManager;
import com.dianping.lion.client.ConfigValue;
import com.dianping.lion.client.meta.MetaConfigListener;
import com.dianping.lion.client.meta.MetaConfigManager;
import com.dianping.lion.client.monitor.Monitor;
import com.dianping.lion.client.monitor.MonitorLoader;
import com.dianping.lion.client.monitor.MonitorTransaction;
import com.dianping.lion.client.spi.AbstractConfigLoader;
import com.dianping.lion.client.spi.Order;
import com.dianping.lion.client.util.ConfigUtils;
import com.dianping.lion.client.util.KeyUtils;
import com.dianping.lion.client.util.NamedThreadFactory;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@Order(5000)
public class HttpConfigLoader extends AbstractConfigLoader implements HttpConstants, MetaConfigListener {
	
	private MetaConfigManager metaConfig = MetaConfigManager.getInstance();
	private ConfigRepositoryManager repositoryManager = ConfigRepositoryManager.getInstance();
	
	private String appName = Environment.getAppName(); 

	/**
	 * Maps a project name to its manager. Entries are added only by getProjectManager and are
	 * dropped when HTTP loading is disabled.
	 */
	private ConcurrentMap<String, ProjectManager> projectManagers;
	/**
	 * Concurrent set of keys requested through doGet(key). configChanged ignores any key that is
	 * not in this set.
	 */
	private Set<String> usedConfigs;
	private ExecutorService syncExecutor = null;
	private Monitor monitor = MonitorLoader.getMonitor();

	public HttpConfigLoader() {
		// initialize submits the sync task before this loader registers as a meta-config listener.
		initialize();
		metaConfig.addConfigListener(this);// 设置监听
	}
	
	/** 初始化集合和线程池 **/
	private void initialize() {
		projectManagers = new ConcurrentHashMap<String, ProjectManager>();
		usedConfigs = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
		// The pool has one thread, so each initialize runs exactly one SyncTask. Re-enabling after
		// shutdownNow creates a new pool, because a shut-down executor cannot be reused.
		syncExecutor = Executors.newFixedThreadPool(1, new NamedThreadFactory("lion-http-sync", true));
		syncExecutor.submit(new SyncTask());
	}

	@Override
	public ConfigValue get(final String key) throws Exception {
		ConfigValue result = null;
		// For component keys the app-prefixed value wins. For example, with appName "shop" and key
		// "a.b", both "a.b" and "shop.a.b" are read, and "shop.a.b" is returned unless it is a
		// null config.
		if (appName != null && KeyUtils.isComponentKey(key)) {// 组件配置
			ConfigValue acv = doGet(key);
			ConfigValue pcv = doGet(appName + "." + key);
			result = ConfigUtils.isNullConfig(pcv)? acv : pcv; 
		} else {
			result = doGet(key);
		}
		return result;
	}
	
	@Override
	public ConfigValue get(final String appkey, final String group, final String name) throws Exception {
		ConfigValue result = null;
		// Same override rule as the single-key get, but the app-specific value is read from this
		// app's own repository of that group, when the app has one.
		if (appName != null && KeyUtils.isComponentKey(name)) {
			ConfigValue acv = doGet(appkey, group, name);
			// The app-specific value is read only when isInit reports a repository for this app
			// and group; otherwise pcv stays null.
			ConfigValue pcv = repositoryManager.isInit(appName, group) ? doGet(appName, group, appName + "." + name) : null;
			result = ConfigUtils.isNullConfig(pcv)? acv : pcv; 
		} else {
			result = doGet(appkey, group, name);
		}
		return result;
	}

	/**
	 * The key is added in the finally block, so it is tracked for change events even when the
	 * lookup throws.
	 */
	private ConfigValue doGet(final String key) throws Exception {
		try {
			String project = KeyUtils.getProjectFromKey(key);
			ProjectManager pm = getProjectManager(project);
			return pm.get(key);
		} finally {
			usedConfigs.add(key);
		}
	}
	
	private ConfigValue doGet(final String appkey, String group, String name) throws Exception {
		ProjectRepository repository = repositoryManager.getProjectRepository(appkey);
		return repository.get(group, name);
	}
	
	/**
	 * Double-checked creation under the loader's lock, so concurrent first calls for one project
	 * share a single manager. Each manager receives this loader.
	 */
	ProjectManager getProjectManager(final String project) {
		ProjectManager pm = projectManagers.get(project);
		if (pm == null) {
			synchronized (this) {
				pm = projectManagers.get(project);
				if (pm == null) {
					pm = new ProjectManager(project, this);
					projectManagers.put(project, pm);
				}
			}
		}
		return pm;
	}
	
	/**
	 * Returns the live map, so callers see later additions and clears.
	 */
	public ConcurrentMap<String, ProjectManager> getProjectManagers() {
		return projectManagers;
	}

	/**
	 * 获取指定app和group的全部配置
     */
	@Override
	public List<ConfigValue> getConfigs(String appkey, String group) throws Exception {
		ProjectRepository repository = repositoryManager.getProjectRepository(appkey);
		return repository.getConfigs(group);
	}

	@Override
	public String getName() {
		return SOURCE;
	}
	
	private class SyncTask implements Runnable {
		private Random random = new Random();
		@Override
		public void run() {
			logger.debug("lion http sync task started");
			// Thread.interrupted clears the flag as it checks it. shutdownNow interrupts this
			// thread, which either ends the loop here or breaks out through the
			// InterruptedException raised by sleep. Any other Throwable is logged and the loop
			// continues.
			while (!Thread.interrupted()) {// 无限循环这个线程
				try {
					if (isEnabled() && metaConfig.isSyncEnabled()) {
						int syncInterval = metaConfig.getSyncInterval();
						logger.info("lion http sync interval: " + syncInterval);
						int randomInterval = getRandomInterval(syncInterval);
						Thread.sleep(randomInterval);//time sleep，防止这些定时任务都全体苏醒
						syncAll();
					} else {
						// While HTTP or sync is disabled, the task rechecks once per minute.
						Thread.sleep(60 * 1000L);
					}
				} catch (InterruptedException e) {
					logger.warn("lion http sync task is interrupted");
					// should exit, while循环结束
					break;
				} catch (Throwable t) {
					logger.error("failed to sync http config", t);
				}
			}
		}
		
		/**
		 * Spreads the interval by plus or minus 20 percent. For example, 30000 gives delta 6000
		 * and a result between 24000 and 35999. nextInt needs a positive bound, so syncInterval
		 * must be at least 5.
		 */
		private int getRandomInterval(int syncInterval) {
			int delta = syncInterval / 5;
			return syncInterval - delta + random.nextInt(2 * delta);
		}
	}

	void syncAll() throws InterruptedException {
		// The status is set to SUCCESS before any sync runs. complete is called in the finally
		// block even when a sync throws.
		MonitorTransaction t = monitor.newTransaction("Lion.HTTP", "Sync:All");
		t.setStatus(Monitor.SUCCESS);
		try {
			t.addData("projects", projectManagers.size());
			for (Map.Entry<String, ProjectManager> entry : projectManagers.entrySet()) {
				// Legacy managers are synced first, then the per-group repositories from
				// ConfigRepositoryManager.
				entry.getValue().sync();// 所有的项目全部还是以拉模式同步
			}
			//新的处理
			ConcurrentMap<String, ProjectRepository> projectRepositories = repositoryManager.getProjectRepositories();
			t.addData("projects-v2", projectRepositories.size());
			for (Map.Entry<String, ProjectRepository> entry : projectRepositories.entrySet()) {
				entry.getValue().sync();
			}

		} finally {
			t.complete();
		}
	}

	/**
	 * Looks only at existing managers and creates none, so an unknown project yields null.
	 */
	ConfigValue getFromCache(final String key) {
		String project = KeyUtils.getProjectFromKey(key);
		ProjectManager pm = projectManagers.get(project);
		return pm == null ? null: pm.getFromCache(key);
	}

	/** 使用监听者模式有配置修改的时候回调这个接口 **/
	public void configChanged(ConfigEvent ce) {
		// Keys never read through get are not forwarded.
		if (usedConfigs.contains(ce.getKey())) {
			monitor.logEvent("Lion.ConfigChange.HTTP", ce.getKey(), Monitor.SUCCESS, KeyUtils.escape(ce.getKey(), ce.getValue()));
			if (!ConfigUtils.isNullConfig(ce.getConfigValue())) {
				// For example, a current time of 10000 and a modifyTime of 9200 log "+HTTP" with
				// 800. A modifyTime ahead of the local clock logs "-HTTP" with the absolute
				// difference.
				Long duration = System.currentTimeMillis() - ce.getConfigValue().getModifyTime();
				String flag;
				if (duration < 0) {
					flag = "-";
					duration = -duration;
				} else {
					flag = "+";
				}
				monitor.logTransaction("Lion.ConfigChange.Latency", flag + this.getName(), duration);
			}
			logger.info(">>>>>>config change from http: " + ce);
			fireConfigChanged(getName(), ce);
		}
	}

	@Override
	public boolean isEnabled() {
		return metaConfig.isHttpEnabled();
	}

	@Override
	public void metaConfigChanged(String key, String value) {
		if ("httpEnabled".equals(key)) {
			if ("false".equals(value)) {
				logger.warn(">>>>>>http config loader is disabled");
				// shutdownNow interrupts SyncTask. The state is then cleared and listeners receive
				// -1.
				syncExecutor.shutdownNow();
				usedConfigs.clear();
				PollManager.getInstance().stop();
				for (ProjectManager pm : projectManagers.values()) {
					pm.clear();
				}
				projectManagers.clear();
				repositoryManager.clear();
				fireStateChanged(-1);
			} else if ("true".equals(value) && syncExecutor.isShutdown()) {
				logger.warn(">>>>>>http config loader is enabled");
				PollManager.getInstance().start();
				initialize();
				fireStateChanged(1);
			}
		}
	}
}
