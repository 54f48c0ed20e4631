/*
 * Exposes a ZooKeeper read/write lock as two Lock objects that share one Curator
 * InterProcessReadWriteLock at the path derived from the lock name. Each side logs under its own
 * type label and keeps its own optional connection-state listener. That listener is registered on
 * acquire and removed once the side is no longer held in this process. The read side and the write
 * side therefore report GET, MAYLOSS and LOST independently, even though they use the same
 * LockStateListener.
 */
package com.dianping.lion.lock;

import com.dianping.lion.client.log.LoggerLoader;

import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.locks.InterProcessLock;
import org.apache.curator.framework.recipes.locks.InterProcessReadWriteLock;
import org.apache.logging.log4j.Logger;

public class ReentrantReadWriteLock implements ReadWriteLock{

	private InterProcessReadWriteLock lock;
	private Lock readLock;
	private Lock writeLock;
	private String path;
	private CuratorFramework client;
	private String lockName;
	
	public ReentrantReadWriteLock(String lockName) throws Exception
	{
		this(lockName,null);
	}
	
	public ReentrantReadWriteLock(String lockName,LockStateListener listener) throws Exception
	{
		this.lockName = lockName;
		path = ZkClientManager.generateLockPath(lockName);
		client = ZkClientManager.getClient();
		setLock(listener);
	}
	
	private void setLock(LockStateListener listener) throws Exception
	{
		// Both wrappers must come from the same InterProcessReadWriteLock, so readers and writers
		// contend on one set of nodes.
		InterProcessReadWriteLock lock = new InterProcessReadWriteLock(client,path);
				
		readLock = new ReadWriteLockInternal(lock.readLock(),"readLock",lockName,listener);
		writeLock = new ReadWriteLockInternal(lock.writeLock(),"writeLock",lockName,listener);
		
		this.lock = lock;
	}
	
	public Lock readLock()
	{
		return readLock;
	}
	
	public Lock writeLock()
	{
		return writeLock;
	}
	
	/**
	 * Adapts one side of the Curator lock to Lock. The type is the log label, either "readLock" or
	 * "writeLock".
	 */
	public static class ReadWriteLockInternal implements Lock 
	{  
		private InterProcessLock lock;
		private String lockName;
		private String type;
		private static Logger logger = LoggerLoader.getLogger(ReadWriteLockInternal.class);
		private LockConnectionListener connectionListener;
		private LockStateListener stateListener;
		
		public ReadWriteLockInternal(InterProcessLock lock,String type,String lockName,LockStateListener listener) throws Exception
		{
			this.lock = lock;
			this.lockName = lockName;
			this.type = type;
			this.stateListener = listener;
			
		}

		public void lock() throws Exception
		{
			lock.acquire();
			
			addListener();

			logger.info("get "+lockName+" "+type+" success");
		}
		
		public void unlock() throws Exception
		{
			lock.release();
			
			// Only once no hold is left in this process, so the other holders keep their reports.
			if (!lock.isAcquiredInThisProcess()) {
				removeListener();
			}
			
			logger.info("release "+lockName+" "+type+" success");
		}


		public boolean trylock(long time,TimeUnit unit) throws Exception
		{
			boolean flag;
			// The acquire result is assigned to flag inside the condition, so the same value is
			// both logged and returned.
			if(flag = lock.acquire(time,unit))
			{
				addListener();
				
				logger.info("get "+lockName+" "+type+" success");
			}
			else {
				logger.info("get "+lockName+" "+type+" failed");
			}
			return flag;
		}
		
		public boolean trylock() throws Exception
		{
			boolean flag;
			// A zero wait makes one attempt. It returns false when this side is blocked by a
			// conflicting holder.
			if(flag = lock.acquire(0,TimeUnit.MICROSECONDS))
			{
				addListener();
				
				logger.info("get "+lockName+" "+type+" success");
			}
			else {
				logger.info("get "+lockName+" "+type+" failed");
			}
			return flag;
		}
		
		private void addListener() throws Exception
		{
			// Follows the same rule as the plain lock: a listener left in LOST no longer reports,
			// so a fresh one is built, registered, and then marked GET.
			if(stateListener != null)
			{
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
			if(stateListener != null)
			{
				ZkClientManager.getClient().getConnectionStateListenable().removeListener(connectionListener);
				connectionListener.setState(LockState.LOST);
			}
		}
	}
}
