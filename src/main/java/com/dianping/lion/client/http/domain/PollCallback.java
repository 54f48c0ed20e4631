/*
 * Receives a poll's outcome as success, failure or error, and reports its poll type.
 */
package com.dianping.lion.client.http.domain;

public interface PollCallback<T> {

	void onSuccess(T result);

	void onFailed();

	void onError(Throwable e);

	PollTypeEnum getPollType();

}
