/*
 * Records one timed unit of work: the constructor starts the clock and sets status SUCCESS,
 * addData builds up key-value text, setStatus may mark a failure, and complete writes one log line
 * with the elapsed time. Each call to complete logs again, always measuring from construction.
 */
package com.dianping.lion.client.monitor.simple;

import com.dianping.lion.client.log.Logger;
import com.dianping.lion.client.log.LoggerFactory;
import com.dianping.lion.client.monitor.Monitor;
import com.dianping.lion.client.monitor.MonitorTransaction;

public class SimpleMonitorTransaction implements MonitorTransaction {

	private static Logger logger = LoggerFactory
			.getLogger(SimpleMonitorTransaction.class);

	private String type;

	private String name;

	private long startTime;

	private String status;

	private Throwable error;

	private StringBuilder data;

	public SimpleMonitorTransaction(String type, String name) {
		this.type = type;
		this.name = name;
		this.startTime = System.currentTimeMillis();
		this.status = Monitor.SUCCESS;
		this.error = null;
		this.data = new StringBuilder();
	}

	@Override
	public void addData(String key, Object value) {
		// Pairs are joined with '&', so addData("a", 1) followed by addData("b=2") gives
		// "a=1&b=2".
		if (data.length() > 0) {
			data.append('&');
		}
		data.append(key).append('=').append(String.valueOf(value));
	}

	@Override
	public void addData(String keyValuePairs) {
		if (data.length() > 0) {
			data.append('&');
		}
		data.append(keyValuePairs);
	}

	@Override
	public void setStatus(String status) {
		this.status = status;
	}

	@Override
	public void setStatus(Throwable error) {
		// The throwable stays recorded even if setStatus(String) is called later, so complete
		// still logs at error level.
		this.status = Monitor.FAILURE;
		this.error = error;
	}

	@Override
	public void complete() {
		StringBuilder buf = new StringBuilder(128);
		buf.append(type).append(' ').append(name).append(' ').append(status);
		// A 12 ms transaction with data gives a line such as "t n 0 12ms a=1"; the data part is
		// left out when nothing was added.
		buf.append(' ').append(System.currentTimeMillis() - startTime)
				.append("ms");
		if (data.length() > 0) {
			buf.append(' ').append(data.toString());
		}
		if (error != null) {
			logger.error(buf.toString(), error);
		} else {
			logger.info(buf.toString());
		}
	}

}
