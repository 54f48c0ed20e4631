package com.dianping.lion.client.http.domain;

import com.dianping.lion.client.util.http.HttpResult;

/**
 * Body of a poll answer: the server's envelope with a list of changes as its result.
 */
public class PollResult<T> extends HttpResult<T> {
}
