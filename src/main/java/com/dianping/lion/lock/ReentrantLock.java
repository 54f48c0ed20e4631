package com.dianping.lion.lock;

import com.dianping.cat.Cat;
import com.dianping.lion.client.log.Logger;
import com.dianping.lion.client.log.LoggerFactory;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;

import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.KeeperException;

public class ReentrantLock implements Lock {
	private static Logger logger = LoggerFactory
			.getLogger(ReentrantLock.class);

	private InterProcessMutex lock;
	private String path;
	private CuratorFramework client;
	private String lockName;
	private boolean simple = false;
	private LockConnectionListener connectionListener;
	private LockStateListener stateListener;

	/**
	 * lion lock implementation return ReentrantLock. One lock path can only
	 * be locked by one process at the same time.
	 * 
	 * @param lockName
	 *            used for lock path generation
	 * @param isSimple
	 *            if delete the lock node after unlock
	 * @param listener
	 *            lock state listener
	 */
	public ReentrantLock(String lockName, boolean isSimple, LockStateListener listener)
			throws Exception {
		this.simple = isSimple;
		this.lockName = lockName;
		this.client = ZkClientManager.getClient();
		this.path = ZkClientManager.generateLockPath(lockName);
		this.lock = new InterProcessMutex(client, path);
		stateListener = listener;
	}

	public ReentrantLock (String lockName) throws Exception {
		this (lockName, true, null);
	}
	
	public ReentrantLock (String lockName, boolean isSimple) throws Exception {
		this (lockName, isSimple, null);
	}
	
	@Override
	public void lock() throws Exception {
		// The listener is attached only after acquire returns, so a connection drop during a
		// blocking acquire is never reported to stateListener.
		lock.acquire();

		addListener();

		Cat.logEvent("Lion.ReentrantLock", "Lock:" + lockName);
		logger.info("get " + lockName + " lock success");
	}

	@Override
	public void unlock() throws Exception {
		// Release comes before listener removal; if release throws, the listener stays registered
		// and the node is not deleted.
		lock.release();
		
		if (!lock.isOwnedByCurrentThread()) {
			removeListener();
		}

		// the node may already have been deleted by others, or may still
		// have children of other contenders; both cases are ignored
		if (simple) {
			try {
				// Deleting the lock path node only succeeds when no contender child remains;
				// otherwise the node stays for the next user.
				client.delete().forPath(path);
			} catch (KeeperException.NoNodeException e) {
			} catch (KeeperException.NotEmptyException e) {
			}
		}

		Cat.logEvent("Lion.ReentrantLock", "Unlock:" + lockName);
		logger.info("release " + lockName + " lock success");
	}

	@Override
	public boolean trylock(long timeLimit, TimeUnit granularity)
			throws Exception {
		if (lock.acquire(timeLimit, granularity)) {
			addListener();

			Cat.logEvent("Lion.ReentrantLock", "TryLock:" + lockName);
			logger.info("get " + lockName + " lock success");
			return true;
		}

		Cat.logEvent("Lion.ReentrantLock", "TryLockFailed:" + lockName);
		logger.info("get " + lockName + " lock failed");
		return false;
	}
	
	@Override
	public boolean trylock() throws Exception {
		// A zero wait makes this a single non-blocking attempt.
		if (lock.acquire(0, TimeUnit.MILLISECONDS)) {
			addListener();
			
			Cat.logEvent("Lion.ReentrantLock", "TryLock:" + lockName);
			logger.info("get " + lockName + " lock success");
			return true;
		}
		
		Cat.logEvent("Lion.ReentrantLock", "TryLockFailed:" + lockName);
		logger.info("get " + lockName + " lock failed");
		return false;
	}

	private void addListener() throws Exception {
		// A new listener is registered only when none exists or the previous one ended LOST; a
		// reentrant acquire while still GET or MAYLOSS reuses the current one.
		if (stateListener != null && (connectionListener == null || connectionListener.getState() == LockState.LOST)) {
			connectionListener = new LockConnectionListener(
					stateListener);
			// The listener goes onto the shared client, the same instance the constructor used for
			// this lock.
			ZkClientManager.getClient().getConnectionStateListenable()
					.addListener(connectionListener);
			connectionListener.setState(LockState.GET);
		}
	}

	/**
	 * Called once the last hold is released, so a reentrant lock keeps reporting state until then.
	 */
	private void removeListener() throws Exception {
		if (connectionListener != null) {
			ZkClientManager.getClient().getConnectionStateListenable()
					.removeListener(connectionListener);
			connectionListener.setState(LockState.LOST);
		}
	}
}
