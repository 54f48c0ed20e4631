/*
 * Long-polls for project-level managers. Each ProjectManager registers by project name, and
 * issueLongPoll asks every registered manager to fill one shared PollParams request. The response
 * parses as a flat list of ConfigValue, and each value is routed to the manager for the project
 * taken from its key. Every instance owns a one-thread executor, starts in its constructor, and
 * drops its registrations on stop.
 */
package com.dianping.lion.client.http;

import com.dianping.lion.client.ConfigValue;
import com.dianping.lion.client.http.domain.AbstractPollCallBack;
import com.dianping.lion.client.http.domain.PollFuture;
import com.dianping.lion.client.http.domain.PollParams;
import com.dianping.lion.client.http.domain.PollResult;
import com.dianping.lion.client.http.domain.PollTypeEnum;
import com.dianping.lion.client.log.Logger;
import com.dianping.lion.client.log.LoggerFactory;
import com.dianping.lion.client.util.JsonUtils;
import com.dianping.lion.client.util.KeyUtils;
import com.dianping.lion.client.util.LogUtils;
import com.dianping.lion.client.util.NamedThreadFactory;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class PollWorker extends AbstractPollWorker {
	
	private static Logger logger = LoggerFactory.getLogger(PollWorker.class);
	
	/**
	 * A shared counter that gives each worker's thread a distinct name, such as
	 * "lion-http-poll-0".
	 */
	private static final AtomicInteger workerId = new AtomicInteger(0);
	
	private LongPollCallback longPollCallback = new LongPollCallback();

	private ConcurrentMap<String, ProjectManager> projects = new ConcurrentHashMap<String, ProjectManager>();
	
	public PollWorker() {
		super(Executors.newFixedThreadPool(1, new NamedThreadFactory("lion-http-poll-" + workerId.getAndIncrement(), true)));
		start();
	}

	public void addProject(ProjectManager pm) {
		// Keyed by project name, so re-adding a project replaces its earlier manager.
		this.projects.put(pm.getProject(), pm);
	}

	@Override
	protected void issueLongPoll() {
		if (projects.size() > 0) {
			PollParams params = new PollParams();
			for (ProjectManager pm : projects.values()) {
				pm.populate(params, true);
			}
			// When no manager contributes parameters, no request is queued.
			if (!params.isEmpty()) {
				PollFuture pollRequest = new PollFuture(params, longPollCallback);
				addPollRequest(pollRequest);
			}
		}
	}

	@Override
	protected PollResult parsePollResult(String result) throws IOException {
		// The anonymous TypeReference keeps the generic type, so Jackson builds ConfigValue
		// elements.
		return JsonUtils.fromJson(result, new TypeReference<PollResult<List<ConfigValue>>>(){});
	}
	
	public class LongPollCallback extends AbstractPollCallBack<List<ConfigValue>> {

		@Override
		public void onSuccess(List<ConfigValue> configChanges) {
			for (ConfigValue cv : configChanges) {
				logger.info("polled config change: " + cv);
				// Each value has its own try block, so one failure does not stop the rest of the
				// batch.
				try {
					ProjectManager pm = getProjectManager(cv.getKey());
					if (pm != null) {
						pm.polledConfigChange(cv);
					} else {
						// A value whose project is not registered with this worker is logged and
						// dropped.
						logger.warn("project is null for key: " + cv.getKey());
					}
				} catch (Exception e) {
					logger.warn("failed to process config change: " + cv, e);
				}
			}
		}

		@Override
		public void onError(Throwable error) {
			LogUtils.logException(logger, 10, "failed to poll http config", error);
		}
		
		@Override
		public PollTypeEnum getPollType() {
			return PollTypeEnum.LONG;
		}
		
	}

	public ProjectManager getProjectManager(String key) {
		// The project comes from the key itself, in the same way HttpConfigLoader finds its
		// managers.
		String project = KeyUtils.getProjectFromKey(key);
		return projects.get(project);
	}

	@Override
	public void stop() {
		super.stop();
		// Registrations are cleared after the base worker stops.
		this.projects.clear();
	}

}
