/*
 * Keeps one started Curator client per ZooKeeper connect string, and turns lock names into
 * validated ZooKeeper paths for the lock classes. The default address comes from the
 * lion.lock.zookeeper.address config entry. If that entry is absent, it falls back to the
 * environment's ZooKeeper address. The result is cached in a public static field after the first
 * lookup.
 */
package com.dianping.lion.lock;

import com.dianping.lion.Environment;
import com.dianping.lion.client.ConfigCache;
import com.dianping.lion.client.log.LoggerLoader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.logging.log4j.Logger;

public class ZkClientManager {
	
	private static Map<String,CuratorFramework> ZkClientSingletonMap = new ConcurrentHashMap<String,CuratorFramework>();
	private static Logger logger = LoggerLoader.getLogger(ZkClientManager.class);
	public static String zookeeprAddress = null;
	
	private static String getZookeeperAddress()
	{
		// Resolved only while the field is null. A failed config read is logged, and the
		// environment address is used instead.
		if(zookeeprAddress == null)
		{
			try{
				zookeeprAddress = ConfigCache.getInstance().getProperty("lion.lock.zookeeper.address");
				if(zookeeprAddress == null)
				{
					zookeeprAddress = Environment.getZKAddress();
				}
			}catch(Exception e)
			{
				logger.error("failed to get lion.lock.zookeeper.address",e);
				zookeeprAddress = Environment.getZKAddress();
			}
		}

		return zookeeprAddress;
	}
	
	public static CuratorFramework getClient() throws Exception {
		
		return getClient(getZookeeperAddress());
	}

	public static CuratorFramework getClient(String zookeeperAddress) throws Exception {
		CuratorFramework client = ZkClientSingletonMap.get(zookeeperAddress);
		if (client == null) {
			// Double-checked under the map's monitor, so concurrent first calls for one address
			// create and start a single client.
			synchronized (ZkClientSingletonMap) {
				client = ZkClientSingletonMap.get(zookeeperAddress);
				if (client == null) {
					client = createZkClient(zookeeperAddress);
					ZkClientSingletonMap.put(zookeeperAddress, client);
				}
			}
		}
		return client;
	}
	
	/**
	 * A leading slash means an absolute name under /dp/lock, so "/a/b" becomes "/dp/lock/a/b".
	 * Otherwise the name goes under the app's folder: "job" with app "shop" becomes
	 * "/dp/lock/shop/job", or "/dp/lock/dpApp/job" when no app name is set.
	 */
	public static String generateLockPath(String tmpPath) throws Exception
	{
		String path = verifyPath(tmpPath);
		if(path.charAt(0) == '/')
		{
			return "/dp/lock"+path;
		}
		else
		{
			if(Environment.getAppName() == null)
			{
				logger.warn("App name is null. Using public lock namespace");
				return "/dp/lock/dpApp/"+path;
			}
			else
			{
				return "/dp/lock/"+Environment.getAppName()+"/"+path;
			}
		}
	}
	

	/**
	 * Allows only ASCII letters, digits and the characters . - _ /. It rejects null, empty and
	 * trailing-slash names, so both "a/b/" and "a b" throw.
	 */
	private static String verifyPath(String path) throws Exception{
		if(path == null || path.isEmpty() || path.charAt(path.length() -1) == '/')
		{
			if(path != null)
			{
				throw new Exception("invalid path: "+path);
			}
			else {
				throw new Exception("invalid path: path is null");
			}
		}
		String legalChars = ".-_/";
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || legalChars.indexOf(c) > -1) {
                continue;
            } else {
            	throw new Exception("invalid path: "+path);
            }
        }
        return path.trim();
			
	}

	private static CuratorFramework createZkClient(String zookeeperAddress) throws Exception {
		int baseSleepTimeMills = 1000;
		int maxRetries = 3;
		
		// Retries failed operations up to three times, with sleeps that grow from about one
		// second.
		RetryPolicy retryPolicy = new ExponentialBackoffRetry(baseSleepTimeMills, maxRetries);
		
		CuratorFramework client = CuratorFrameworkFactory.builder()
				.connectString(zookeeperAddress).retryPolicy(retryPolicy)
				.connectionTimeoutMs(15 * 1000)
				.sessionTimeoutMs(60 * 1000).build();
		
		client.start();
		
		// Waits up to the 15-second connection timeout before the client is cached and handed out.
		client.getZookeeperClient().blockUntilConnectedOrTimedOut();

		client.getConnectionStateListenable().addListener(new ConnectionStateListener() {
			public void stateChanged(CuratorFramework client, ConnectionState newState) {
				logger.info("leader zookeeper state changed to {}", newState);
			}
		});
		
		return client;
	}

}
