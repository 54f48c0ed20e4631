package com.dianping.lion.client.monitor;

public interface Monitor {

	/**
	 * Status codes for events and transactions.
	 */
	public static final String SUCCESS = "0";
	public static final String FAILURE = "-1";

	/**
	 * Create a Transaction and mark the start of this Transaction.
	 * 
	 * @param type
	 * @param name
	 */
	public MonitorTransaction newTransaction(String type, String name);

	/**
	 * Log an event.
	 * 
	 * @param type
	 * @param name
	 */
	public void logEvent(String type, String name);

	/**
	 * Log an event.
	 * 
	 * @param type
	 * @param name
	 * @param status
	 * @param nameValuePairs
	 */
	public void logEvent(String type, String name, String status,
                         String nameValuePairs);

	/**
	 * Log a Transaction using its type, name and duration.
	 * 
	 * @param type
	 * @param name
	 * @param duration
	 */
	public void logTransaction(String type, String name, Long duration);

}
