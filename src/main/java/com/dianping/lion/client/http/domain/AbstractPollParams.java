/*
 * Base for poll request parameters: environment and local IP are read once when the class loads
 * and shared by every instance, and toString renders the object as JSON.
 */
package com.dianping.lion.client.http.domain;

import com.dianping.lion.Environment;
import com.dianping.lion.client.util.JsonUtils;
import com.dianping.lion.client.util.NetUtils;

public abstract class AbstractPollParams {
	private static String env = Environment.getEnvironment();
	private static String ip = NetUtils.getFirstLocalIp();

	public String getEnv() {
		return env;
	}

	public String getIp() {
		return ip;
	}

	@Override
	public String toString() {
		try {
			return JsonUtils.toJson(this);
		} catch (Exception e) {
			// A serialization failure yields null rather than an exception.
			return null;
		}
	}

}
