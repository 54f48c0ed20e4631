/*
 * Provides a reentrant distributed mutex built on a Curator InterProcessMutex, at the ZooKeeper
 * path derived from the lock name, using the shared client from ZkClientManager. When a
 * LockStateListener is supplied, each successful acquire ensures a LockConnectionListener is
 * registered on that client, so connection trouble is reported as MAYLOSS, LOST or GET. The
 * release that drops the current thread's last hold unregisters that listener. In simple mode,
 * unlock also deletes the lock path.
 */
package com.dianping.lion.lock;

import com.dianping.lion.client.log.LoggerLoader;

import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.apache.logging.log4j.Logger;

public class ReentrantLock implements Lock {
	
	private InterProcessMutex lock;
	private String path;
	private CuratorFramework client;
	private static Logger logger = LoggerLoader.getLogger(ReentrantLock.class);
	private String lockName;
	private boolean simple = false;
	private LockConnectionListener connectionListener;
	private LockStateListener stateListener;
	
	public ReentrantLock(String lockName,boolean simple,LockStateListener listener) throws Exception{
		this.simple = simple;
		this.lockName = lockName;
		client = ZkClientManager.getClient();
		path = ZkClientManager.generateLockPath(lockName);
		lock = new InterProcessMutex(client,path);
		stateListener = listener;
	}
	
	public ReentrantLock(String lockName) throws Exception{
		this(lockName,false);
	}
	
	public ReentrantLock(String lockName,boolean simple) throws Exception{
		this(lockName,simple,null);
	}

	/* (non-Javadoc)
	 * @see com.dianping.lion.lock.Lock#lock()
	 */
	public void lock() throws Exception
	{		
		lock.acquire();
		
		// Registers only after the acquire succeeds, so connection changes are reported only while
		// the lock is held. A reentrant acquire keeps the current listener.
		addListener();

		logger.info("get "+lockName+" lock success");
	}

	/* (non-Javadoc)
	 * @see com.dianping.lion.lock.Lock#unlock()
	 */
	public void unlock() throws Exception
	{
		lock.release();
		
		// Once the last hold is released, unregisters and marks LOST so the next acquire installs
		// a new listener.
		if (!lock.isOwnedByCurrentThread()) {
			removeListener();
		}
		
		// Deletes the lock's parent node, the one the mutex creates its children under, after
		// every release, including inner reentrant ones.
		if(simple)
		{
			client.delete().forPath(path);
		}
		logger.info("release "+lockName+" lock success");
	}

	/* (non-Javadoc)
	 * @see com.dianping.lion.lock.Lock#trylock(long, java.util.concurrent.TimeUnit)
	 */
	public boolean trylock(long time,TimeUnit unit) throws Exception
	{
		if(lock.acquire(time,unit))
		{
			logger.info("get "+lockName+" lock success");
			
			addListener();
			
			return true;
		}
		else {
			logger.info("get "+lockName+" lock failed");
			return false;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.dianping.lion.lock.Lock#trylock()
	 */
	public boolean trylock() throws Exception
	{
		// A zero wait makes a single attempt, and returns false at once if the lock is held
		// elsewhere.
		return trylock(0,TimeUnit.MILLISECONDS);
	}
	
	private void addListener() throws Exception
	{
		if(stateListener != null)
		{
			// A new listener replaces one that ended in LOST, because a LOST listener ignores
			// every later event. It is marked GET only after it has been registered.
			if(connectionListener == null ||
					connectionListener.getState() == LockState.LOST)
			{
				connectionListener = new LockConnectionListener(stateListener);
				ZkClientManager.getClient().getConnectionStateListenable().addListener(connectionListener);
				connectionListener.setState(LockState.GET);
			}
		}
	}
	
	private void removeListener() throws Exception
	{
		if(connectionListener != null)
		{
			ZkClientManager.getClient().getConnectionStateListenable().removeListener(connectionListener);
			connectionListener.setState(LockState.LOST);
		}
	}
}
