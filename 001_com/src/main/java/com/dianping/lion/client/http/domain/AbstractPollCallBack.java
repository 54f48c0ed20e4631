package com.dianping.lion.client.http.domain;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractPollCallBack<T> implements PollCallback<T> {
	Logger logger = LoggerFactory.getLogger(this.getClass());

	@Override
	public void onFailed() {
		// ignore
	}

	@Override
	public void onError(Throwable throwable) {
		// Only the message is passed, and the format string has no placeholder for it; onFailed
		// runs afterwards so subclasses see errors as failures.
		logger.error("failed to get http remote file config for ", throwable.getMessage());
		onFailed();
	}

}
