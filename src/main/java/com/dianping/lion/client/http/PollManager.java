/*
 * Singleton that assigns poll workers. A project whose meta config "<project>.httpServers" is
 * non-empty gets its own worker, and all other projects share a default one. It keeps two families
 * of workers: PollWorker for ProjectManager and LongPollWorker for GroupRepository. Each
 * getPollWorker call also registers the caller with the chosen worker. stop stops every worker and
 * empties the maps, and start calls init to build fresh defaults.
 */
package com.dianping.lion.client.http;

import com.dianping.lion.client.http.node.NodeLocator;
import com.dianping.lion.client.http.node.NodeManager;
import com.dianping.lion.client.log.Logger;
import com.dianping.lion.client.log.LoggerFactory;
import com.dianping.lion.client.meta.MetaConfigManager;
import com.dianping.lion.client.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class PollManager {

	private static Logger logger = LoggerFactory.getLogger(PollManager.class);

	private static final PollManager INSTANCE = new PollManager();
	
	private MetaConfigManager metaConfig = MetaConfigManager.getInstance();
	
	private PollWorker defaultWorker;
	
	private Map<String, PollWorker> standaloneWorkers;
	
	private LongPollWorker defaultNewWorker;
	
	private Map<String, LongPollWorker> standaloneNewWorkers;
	
	private PollManager() {
		try {
			init();
		} catch (Throwable e) {
			logger.error("Initialize PollManager Error!", e);
			// Rethrows after logging, so a failed init makes creating INSTANCE fail instead of
			// leaving a half-built manager.
			throw e;
		}
	}

	public void init() {
		defaultWorker = createWorker(null, PollWorker.class);
		standaloneWorkers = new HashMap<String, PollWorker>();
		defaultNewWorker = createWorker(null, LongPollWorker.class);
		// Each worker's constructor starts its own polling thread, so init creates two running
		// default workers.
		standaloneNewWorkers = new HashMap<String, LongPollWorker>();
	}
	
	public static PollManager getInstance() {
		return INSTANCE;
	}

	public synchronized PollWorker getPollWorker(ProjectManager pm) {
		PollWorker worker = defaultWorker;
		// Standalone status is read from meta config on every call. A project switched later is
		// not moved off a worker it already uses.
		if (isStandaloneProject(pm.getProject())) {
			worker = standaloneWorkers.get(pm.getProject());
			if (worker == null) {
				worker = createWorker(pm.getProject(), PollWorker.class);
				standaloneWorkers.put(pm.getProject(), worker);
			}
		}
		// Registering here means callers must not add the manager to the worker themselves.
		worker.addProject(pm);
		return worker;
	}
	
	public synchronized LongPollWorker getPollWorker(GroupRepository repository) {
		LongPollWorker worker = defaultNewWorker;
		if (isStandaloneProject(repository.getProject())) {
			worker = standaloneNewWorkers.get(repository.getProject());
			if (worker == null) {
				worker = createWorker(repository.getProject(), LongPollWorker.class);
				standaloneNewWorkers.put(repository.getProject(), worker);
			}
		}
		worker.addGroupRepository(repository);
		return worker;
	}

	private boolean isStandaloneProject(String project) {
		String value = metaConfig.getConfig(project + "." + "httpServers");
		// Any non-empty value counts as standalone; the value itself is not parsed here.
		return StringUtils.isNotEmpty(value);
	}
	
	private <T extends AbstractPollWorker> T createWorker(String project, Class<T> clazz) {
		T worker = null;
		try {
			// The no-argument constructor starts the worker before setLocator runs.
			worker = clazz.newInstance();
			// A null project asks NodeManager for the default locator.
			NodeLocator locator = NodeManager.getInstance().getNodeLocator(project == null ? null : project);
			worker.setLocator(locator);
			logger.info("created poll worker for: " + (project == null ? "default" : project));
		} catch (Exception e) {
			// If instantiation or the locator lookup throws, the error is logged and null is
			// returned.
			logger.warn("created " + clazz.getName() + " error", e);
		}
		return worker;
	}

	public synchronized void stop() {
		defaultWorker.stop();
		logger.info("stopped default poll worker");
		// Standalone workers are stopped and their map is emptied, so a later getPollWorker
		// creates new ones.
		for (Map.Entry<String, PollWorker> entry : standaloneWorkers.entrySet()) {
			entry.getValue().stop();
			logger.info("stopped " + entry.getKey() + " poll worker");
		}
		standaloneWorkers.clear();

		defaultNewWorker.stop();
		for (Map.Entry<String, LongPollWorker> entry : standaloneNewWorkers.entrySet()) {
			entry.getValue().stop();
			logger.info("stopped v2 " + entry.getKey() + " poll worker");
		}
		standaloneNewWorkers.clear();
	}

	public synchronized void start() {
		// Replaces the stopped defaults and both maps with new instances.
		init();
	}
}
