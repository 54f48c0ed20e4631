/*
 * Keeps one started Curator client per ZooKeeper address and builds the znode paths that the lock
 * classes use. The address is read once from configuration, falls back to the meta-config address,
 * and is cached in a static field. getClient() uses that address to look up or create the client
 * in a shared map. Paths are checked for allowed characters and then placed under "/dp/lock",
 * either as given or under the application name.
 */
package com.dianping.lion.lock;

import com.dianping.cat.Cat;
import com.dianping.lion.Environment;
import com.dianping.lion.client.Lion;
import com.dianping.lion.client.log.Logger;
import com.dianping.lion.client.log.LoggerFactory;
import com.dianping.lion.client.meta.MetaConfigManager;
import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.curator.retry.ExponentialBackoffRetry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ZkClientManager {

	/**
	 * Keyed by connect string. Clients are created once and are never removed or closed here.
	 */
	private static Map<String, CuratorFramework> ZkClientSingletonMap = new ConcurrentHashMap<String, CuratorFramework>();
	private static Logger logger = LoggerFactory
			.getLogger(ZkClientManager.class);
	private static String zookeeprAddress = null;

	private static String getZookeeperAddress() {
		// After the first successful lookup the cached address is reused. If the config lookup
		// throws, the meta-config address is used and cached instead.
		if (zookeeprAddress == null) {
			try {
				zookeeprAddress = Lion.get("lion.lock.zookeeper.address", MetaConfigManager.getInstance().getZookeeperAddress());
			} catch (Exception e) {
				logger.error("failed to get lion.lock.zookeeper.address", e);
				zookeeprAddress = MetaConfigManager.getInstance().getZookeeperAddress();
			}
		}
		return zookeeprAddress;
	}

	public static CuratorFramework getClient() throws Exception {
		return getClient(getZookeeperAddress());
	}

	public static CuratorFramework getClient(String zookeeperAddress)
			throws Exception {
		// Double-checked lookup: the unsynchronized map read is repeated under the lock before
		// a client is created, so one address gets one client.
		CuratorFramework client = ZkClientSingletonMap.get(zookeeperAddress);
		if (client == null) {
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

	public static String generateLockPath(String tmpPath) throws Exception {
		String path = verifyPath(tmpPath);
		// A leading slash makes the path global: "/a/b" becomes "/dp/lock/a/b". Without one, "job"
		// for app "shop" becomes "/dp/lock/shop/job".
		if (path.charAt(0) == '/') {
			return "/dp/lock" + path;
		} else {
			if (Environment.getAppName() == null) {
				logger.warn("App name is null. Using public lock namespace");
				return "/dp/lock/dpApp/" + path;
			} else {
				return "/dp/lock/" + Environment.getAppName() + "/" + path;
			}
		}
	}

	private static String verifyPath(final String path) throws Exception {
		// Reject a null, empty or trailing-slash path
		if (path == null
				|| path.isEmpty()
				|| path.charAt(path.length() - 1) == '/') {
			// Only the message differs between a null path and a bad non-null path.
			if (path != null) {
				throw new Exception("invalid path: " + path);
			}
			throw new Exception("invalid path: path is null");
		}
		// Check if path contains legal chars
		String legalChars = ".-_/";
		for (int i = 0; i < path.length(); i++) {
			char c = path.charAt(i);
			// Letters, digits and ".-_/" pass; anything else throws.
			if ((c < 'A' || c > 'Z') && (c < 'a' || c > 'z')) {
				if (c < '0' || c > '9') {
					if (legalChars.indexOf(c) <= -1) {
						throw new Exception("invalid path: " + path);
					}
				}
			}
		}
		return path.trim();
	}

	private static CuratorFramework createZkClient(
			final String zookeeperAddress) throws Exception {
		
		Cat.logEvent("Lion.Lock", "ZookeeperAddress:" + zookeeperAddress);
		logger.info("lion lock zookeeper address: " + zookeeperAddress);
		
		// first parameter is baseSleepTimeMs and the second is maxRetries;
		int baseSleepTimeMills = 1000;
		int maxRetries = 3;
		// Retries up to three times, with sleeps that grow exponentially from a 1000 ms base.
		RetryPolicy retryPolicy = new ExponentialBackoffRetry(
				baseSleepTimeMills, maxRetries);
		CuratorFramework client = CuratorFrameworkFactory.builder()
				.connectString(zookeeperAddress).retryPolicy(retryPolicy)
				.connectionTimeoutMs(15 * 1000).sessionTimeoutMs(60 * 1000)
				.build();

		client.start();
		// Blocks until connected or until the 15 s connection timeout passes; the client is
		// returned in both cases.
		client.getZookeeperClient().blockUntilConnectedOrTimedOut();

		// This listener only logs state changes per address. Lock state reporting is done by the
		// LockConnectionListener objects that the locks add.
		client.getConnectionStateListenable().addListener(
				new ConnectionStateListener() {
					@Override
					public void stateChanged(CuratorFramework client,
							ConnectionState newState) {
						Cat.logEvent("Lion.Lock", "ZookeeperAddress:" + zookeeperAddress + ":" + newState);
						logger.info("lion lock zookeeper " + zookeeperAddress
								+ " state: " + newState);
					}
				});

		return client;
	}
}
