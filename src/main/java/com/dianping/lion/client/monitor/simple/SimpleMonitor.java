/*
 * Implements Monitor by writing each event or transaction as one info line through the class
 * logger, with fields separated by spaces. Transactions are handed to SimpleMonitorTransaction,
 * which times itself and logs when completed.
 */
package com.dianping.lion.client.monitor.simple;

import com.dianping.lion.client.log.Logger;
import com.dianping.lion.client.log.LoggerFactory;
import com.dianping.lion.client.monitor.Monitor;
import com.dianping.lion.client.monitor.MonitorTransaction;

public class SimpleMonitor implements Monitor {

	private static Logger logger = LoggerFactory.getLogger(SimpleMonitor.class);

	@Override
	public MonitorTransaction newTransaction(String type, String name) {
		return new SimpleMonitorTransaction(type, name);
	}

	@Override
	public void logEvent(String type, String name) {
		logger.info(type + " " + name);
	}

	@Override
	public void logEvent(String type, String name, String status,
                         String nameValuePairs) {
		StringBuilder buf = new StringBuilder(128);
		// Fields keep their order, so type "t", name "n", status "0" and pairs "a=1" give the line
		// "t n 0 a=1".
		buf.append(type).append(' ').append(name).append(' ').append(status)
				.append(' ').append(nameValuePairs);
		logger.info(buf.toString());
	}

	@Override
	public void logTransaction(String type, String name, Long duration) {
		logger.info(type + " " + name + " " + duration);
	}

}
