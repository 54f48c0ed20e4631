/*
 * Static shortcuts that return the environment and swimlane from Environment and the ZooKeeper
 * address from MetaConfigManager.
 */
package com.dianping.lion;

import com.dianping.lion.client.meta.MetaConfigManager;

public class EnvZooKeeperConfig {

	public static String getEnv() {
		return Environment.getEnv();
	}

	
	public static String getZKAddress() {
		return MetaConfigManager.getInstance().getZookeeperAddress();
	}
	
	public static String getSwimlane() {
		return Environment.getSwimlane();
	}
}
