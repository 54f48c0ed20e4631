package com.dianping.lion.client.monitor;

/**
 * One timed unit of work, reported by complete().
 */
public interface MonitorTransaction {

	public void addData(String key, Object value);

	public void addData(String keyValuePairs);

	public void setStatus(String status);

	public void setStatus(Throwable error);

	/**
	 * SimpleMonitorTransaction writes one log line per call; later changes need another call.
	 */
	public void complete();

}
