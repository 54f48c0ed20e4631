/*
 * Hooks for taking and losing leadership, each allowed to throw.
 */
package com.dianping.lion.leader;

public  interface LeaderCallback {
	abstract void takeLeadership() throws Exception;
	abstract void loseLeadership() throws Exception;
}
