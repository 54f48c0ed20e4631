/*
 * Splits one ZooKeeper read/write lock at a lock path into a read handle and a write handle. Each
 * handle logs its acquires and releases and, when a LockStateListener is given, reports
 * connection-state changes while the lock is held. The path comes from
 * ZkClientManager.generateLockPath, and the client is the shared one for the configured address.
 * Each handle registers a LockConnectionListener on the shared client when it acquires, and
 * removes it once this process no longer holds that lock.
 */
package com.dianping.lion.lock;

import com.dianping.cat.Cat;
import com.dianping.lion.client.log.Logger;
import com.dianping.lion.client.log.LoggerFactory;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.locks.InterProcessLock;
import org.apache.curator.framework.recipes.locks.InterProcessReadWriteLock;

import java.util.concurrent.TimeUnit;

// read/write lock backed by a zookeeper InterProcessReadWriteLock
public class ReentrantReadWriteLock implements ReadWriteLock {
	private InterProcessReadWriteLock lock;
	private Lock readLock;
	private Lock writeLock;
	private String path;
	private CuratorFramework client;
	private String lockName;

	public ReentrantReadWriteLock(String lockName) throws Exception {
		this(lockName, null);
	}

	public ReentrantReadWriteLock(String lockName, LockStateListener listener) throws Exception {
		this.lockName = lockName;
		this.path = ZkClientManager.generateLockPath(lockName);
		this.client = ZkClientManager.getClient();
		// setLock needs client and path to be set first, since it builds the Curator lock from
		// them.
		setLock(listener);
	}

	private void setLock(LockStateListener listener) throws Exception {
		InterProcessReadWriteLock lock = new InterProcessReadWriteLock(client,
				path);
		// Both handles get the same listener object, but each builds its own
		// LockConnectionListener, so a read hold and a write hold report separately.
		readLock = new ReadWriteLockInternal(lock.readLock(), "readLock",
				lockName, listener);
		writeLock = new ReadWriteLockInternal(lock.writeLock(), "writeLock",
				lockName, listener);
		this.lock = lock;
	}

	@Override
	public Lock readLock() {
		return readLock;
	}

	@Override
	public Lock writeLock() {
		return writeLock;
	}

	public static class ReadWriteLockInternal implements Lock {
		private static Logger logger = LoggerFactory
				.getLogger(ReadWriteLockInternal.class);
		private InterProcessLock lock;

		private String lockName;
		private String type;
		private LockConnectionListener connectionListener;
		private LockStateListener stateListener;

		public ReadWriteLockInternal(InterProcessLock lock, String type,
				String lockName, LockStateListener listener) throws Exception {
			this.lock = lock;
			this.lockName = lockName;
			this.type = type;
			stateListener = listener;
		}

		@Override
		public void lock() throws Exception {
			lock.acquire();

			addListener();

			Cat.logEvent("Lion.ReentrantReadWriteLock", "Lock:" + lockName);
			logger.info("get " + lockName + " " + type + " success");
		}

		@Override
		public void unlock() throws Exception {
			lock.release();

			// isAcquiredInThisProcess stays true while reentrant holds remain, so the listener is
			// removed only after the last release. The release runs first so that this check sees
			// the updated count.
			if (!lock.isAcquiredInThisProcess()) {
				removeListener();
			}

			Cat.logEvent("Lion.ReentrantReadWriteLock", "Unlock:" + lockName);
			logger.info("release " + lockName + " " + type + " success");
		}

		@Override
		public boolean trylock(long time, TimeUnit unit) throws Exception {
			boolean flag = lock.acquire(time, unit);
			if (flag) {
				addListener();
				Cat.logEvent("Lion.ReentrantReadWriteLock", "TryLock:"
						+ lockName);
				logger.info("get " + lockName + " " + type + " success");
			} else {
				Cat.logEvent("Lion.ReentrantReadWriteLock", "TryLockFailed:"
						+ lockName);
				logger.info("get " + lockName + " " + type + " failed");
			}

			return flag;
		}
		
		@Override
		public boolean trylock() throws Exception {
			// A zero timeout makes a single attempt without waiting.
			boolean flag = lock.acquire(0, TimeUnit.MICROSECONDS);
			if (flag) {
				addListener();
				Cat.logEvent("Lion.ReentrantReadWriteLock", "TryLock:" + lockName);
				logger.info("get " + lockName + " " + type + " success");
			} else {
				Cat.logEvent("Lion.ReentrantReadWriteLock", "TryLockFailed:" + lockName);
				logger.info("get " + lockName + " " + type + " failed");
			}
			return flag;
		}

		private void addListener() throws Exception {
			// A new LockConnectionListener is made only if none exists or the previous one was
			// marked LOST, so a re-entered lock keeps the listener it already has. setState(GET)
			// after registering turns on its reporting.
			if (stateListener != null && (connectionListener == null || connectionListener.getState() == LockState.LOST)) {
				connectionListener = new LockConnectionListener(
						stateListener);
				ZkClientManager.getClient().getConnectionStateListenable()
						.addListener(connectionListener);
				connectionListener.setState(LockState.GET);
			}
		}

		private void removeListener() throws Exception {
			// Called once the last hold is released, so a re-entered lock keeps reporting state
			// until then; the listener registered at lock time is removed and marked LOST.
			if (stateListener != null) {
				ZkClientManager.getClient().getConnectionStateListenable()
						.removeListener(connectionListener);
				connectionListener.setState(LockState.LOST);
			}
		}
	}
}
