package com.dianping.lion.lock;

import static org.junit.Assert.*;

import com.dianping.lion.ConfigServerFixture;
import com.dianping.lion.stub.ConfigServer;
import org.apache.curator.test.TestingServer;
import org.junit.Test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class LockStateTest {

	@Test
	public void listenerHearsMayLossThenGetAndLost() throws Exception {
		ConfigServer config = ConfigServerFixture.start();
		TestingServer zk = new TestingServer();
		try {
			// no zkserver property: the address comes from the config server's key
			config.set("lion.lock.zookeeper.address", zk.getConnectString());
			final BlockingQueue<LockState> states = new LinkedBlockingQueue<LockState>();
			ReentrantLock lock = new ReentrantLock("state", true, new LockStateListener() {
				@Override
				public void stateChanged(LockState newState) {
					states.add(newState);
				}
			});
			final BlockingQueue<LockState> rwStates = new LinkedBlockingQueue<LockState>();
			ReentrantReadWriteLock rw = new ReentrantReadWriteLock("rwstate", new LockStateListener() {
				@Override
				public void stateChanged(LockState newState) {
					rwStates.add(newState);
				}
			});
			// each held twice and released once: still held, still reported
			for (Lock held : new Lock[] {lock, rw.writeLock(), rw.readLock()}) {
				held.lock();
				held.lock();
				held.unlock();
			}
			// Stopping the server disconnects the client, and every held lock's listener hears
			// MAYLOSS. The read/write lock reports once for the write lock and once for the read
			// lock, hence two polls.
			zk.stop();
			assertEquals(LockState.MAYLOSS, states.poll(10, TimeUnit.SECONDS));
			assertEquals(LockState.MAYLOSS, rwStates.poll(10, TimeUnit.SECONDS));
			assertEquals(LockState.MAYLOSS, rwStates.poll(10, TimeUnit.SECONDS));
			// Reconnecting within the same session gives GET to each listener.
			zk.restart();
			assertEquals(LockState.GET, states.poll(10, TimeUnit.SECONDS));
			assertEquals(LockState.GET, rwStates.poll(10, TimeUnit.SECONDS));
			assertEquals(LockState.GET, rwStates.poll(10, TimeUnit.SECONDS));
			// Relative names live under /dp/lock/<app>/, with "demo" as the app name here.
			assertNotNull(ZkClientManager.getClient().checkExists().forPath("/dp/lock/demo/state"));
			// the last unlock marks the read/write listeners LOST: the session loss below reaches only the mutex's
			rw.readLock().unlock();
			rw.writeLock().unlock();

			// Forcing session expiry is what yields LOST; a plain disconnect gives only MAYLOSS.
			ZkClientManager.getClient().getZookeeperClient().getZooKeeper().getTestable().injectSessionExpiration();
			assertEquals(LockState.LOST, states.poll(10, TimeUnit.SECONDS));
			// a lost listener stays silent when the client comes back with a new session
			assertTrue(ZkClientManager.getClient().blockUntilConnected(10, TimeUnit.SECONDS));
			// The 500 ms wait leaves time for a late event to show up.
			assertNull(states.poll(500, TimeUnit.MILLISECONDS));
			assertNull(rwStates.poll(10, TimeUnit.MILLISECONDS));
		} finally {
			zk.close();
			config.stop();
		}
	}
}
