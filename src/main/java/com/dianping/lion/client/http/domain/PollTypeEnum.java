/*
 * Poll modes a callback can report; isLongPollType tests for LONG.
 */
package com.dianping.lion.client.http.domain;

public enum PollTypeEnum {
	
	LONG,
	GET,
	SYNC;
	
	public static boolean isLongPollType(PollCallback callback) {
		return callback.getPollType() == PollTypeEnum.LONG;
	}
}
