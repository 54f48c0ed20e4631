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
		// The throwable is logged with its stack trace; onFailed runs afterwards so subclasses see
		// errors as failures.
		logger.error("failed to get http remote file config for ", throwable);
		onFailed();
	}

}
