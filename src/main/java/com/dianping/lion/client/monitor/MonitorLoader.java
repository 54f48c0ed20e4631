package com.dianping.lion.client.monitor;

import com.dianping.lion.client.monitor.simple.SimpleMonitor;

/**
 * Gives the shared monitor; SimpleMonitor is the one monitor the client ships.
 */
public class MonitorLoader {

	/**
	 * Created once at class load; every caller gets this same instance.
	 */
	private static final Monitor MONITOR = new SimpleMonitor();

	public static Monitor getMonitor() {
		return MONITOR;
	}
}
