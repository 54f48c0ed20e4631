/*
 * Long-polls for group-level repositories. Each GroupRepository registers under its namespace, and
 * issueLongPoll merges the parameters of every registered repository into one PollParamsV2
 * request. The response parses as a list of ConfigNotification, and each notification's configs
 * are routed back to the repository whose namespace matches its appkey and group. Every instance
 * owns a one-thread executor handed to AbstractPollWorker and starts in its constructor. stop
 * clears the registrations.
 */
package com.dianping.lion.client.http;

import com.dianping.lion.client.ConfigValue;
import com.dianping.lion.client.http.domain.AbstractPollCallBack;
import com.dianping.lion.client.http.domain.PollFuture;
import com.dianping.lion.client.http.domain.PollParamsV2;
import com.dianping.lion.client.http.domain.PollResult;
import com.dianping.lion.client.http.domain.PollTypeEnum;
import com.dianping.lion.client.log.Logger;
import com.dianping.lion.client.log.LoggerFactory;
import com.dianping.lion.client.util.CollectionUtils;
import com.dianping.lion.client.util.JsonUtils;
import com.dianping.lion.client.util.LogUtils;
import com.dianping.lion.client.util.NamedThreadFactory;
import com.dianping.lion.common.constants.ConfigConstants;
import com.dianping.lion.common.dto.ConfigNotification;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class LongPollWorker extends AbstractPollWorker {
	
	private static Logger logger = LoggerFactory.getLogger(LongPollWorker.class);
	
	/**
	 * A shared counter that gives each worker's thread a distinct name, such as
	 * "lion-http-long-poll-0" and then "-1".
	 */
	private static final AtomicInteger workerId = new AtomicInteger(0);
	
	private LongPollCallback longPollCallback = new LongPollCallback();

	private ConcurrentMap<String, GroupRepository> groups = new ConcurrentHashMap<String, GroupRepository>();
	
	public LongPollWorker() {
		super(Executors.newFixedThreadPool(1, new NamedThreadFactory("lion-http-long-poll-" + workerId.getAndIncrement(), true)));
		// Replaces the default template with the v2 endpoint, which takes a host in place of %s.
		setUrlTemplate("http://%s/configuration/v2/poll");
		// Starts before any repository is registered. issueLongPoll sends nothing until groups is
		// non-empty.
		start();
	}

	public void addGroupRepository(GroupRepository repository) {
		// Keyed by namespace, so a second repository with the same namespace replaces the first.
		this.groups.put(repository.getNamespace(), repository);
	}

	@Override
	protected void issueLongPoll() {
		if (groups.size() > 0) {
			PollParamsV2 params = new PollParamsV2();
			for (GroupRepository repository : groups.values()) {
				repository.assembleLongPollParams(params);
			}
			// When no repository contributes parameters, no request is queued.
			if (!params.isEmpty()) {
				PollFuture pollRequest = new PollFuture(params, longPollCallback);
				addPollRequest(pollRequest);
			}
		}
	}

	@Override
	protected PollResult parsePollResult(String result) throws IOException {
		// The anonymous TypeReference keeps the nested generic type, so Jackson builds
		// ConfigNotification objects holding ConfigValue lists.
		return JsonUtils.fromJson(result, new TypeReference<PollResult<List<ConfigNotification<ConfigValue>>>>() {});
	}
	
	public class LongPollCallback extends AbstractPollCallBack<List<ConfigNotification>> {

		@Override
		public void onSuccess(List<ConfigNotification> configChanges) {
			for (ConfigNotification notification : configChanges) {
				// Each notification, and each config inside it, has its own try block, so one
				// failure does not stop the rest of the batch.
				try {
					GroupRepository groupRepository = getGroupRepository(notification.getAppkey(), notification.getGroup());
					if (groupRepository != null) {
						List<ConfigValue> values = notification.getConfigs();
						if (CollectionUtils.isNotEmpty(values)) {
							for (ConfigValue cv : values) {
								try {
									groupRepository.polledConfigChange(cv);
									logger.info("long polled config change: " + cv);
								} catch (Exception e) {
									logger.warn("failed to process long poll config changes: " + cv, e);
								}
							}
						}
					} else {
						// A notification for a namespace that is not registered is logged and
						// dropped.
						logger.warn("project: " + notification.getAppkey() + ", group: " + notification.getGroup() + " manager is null");
					}
				} catch(Exception e) {
					logger.warn("failed to process long poll config notification: " + notification, e);
				}
			}
		}

		@Override
		public void onError(Throwable error) {
			LogUtils.logException(logger, 10, "failed to long poll http config", error);
		}
		
		@Override
		public PollTypeEnum getPollType() {
			return PollTypeEnum.LONG;
		}
		
	}

	public GroupRepository getGroupRepository(final String appkey, final String group) {
		// The lookup works only if this string equals the one the repository returned from
		// getNamespace when it registered.
		String namespace = ConfigConstants.assembleNamespace(appkey, group);
		return groups.get(namespace);
	}

	@Override
	public void stop() {
		super.stop();
		// Registrations are cleared after the base worker stops.
		this.groups.clear();
	}

}
