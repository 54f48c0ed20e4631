/*
 * Exercises the named distributed locks against an in-process ZooKeeper server, whose address is
 * passed through the zkserver property. One test runs this class's main in a child JVM that holds
 * the lock job, and the two processes coordinate through lines on the child's stdin and stdout.
 * Other tests check read and write lock sharing, reentrant counts across instances, lock path
 * rules, and whether the lock node is removed at the last unlock.
 */
package com.dianping.lion.lock;

import static org.junit.Assert.*;

import com.dianping.lion.ConfigServerFixture;
import com.dianping.lion.stub.ConfigServer;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LockTest {
	private static ConfigServer config;
	private static TestingServer zk;

	@BeforeClass
	public static void start() throws Exception {
		config = ConfigServerFixture.start();
		zk = new TestingServer();
		// Set before any lock is created, so lock clients use this server.
		System.setProperty("zkserver", zk.getConnectString());
	}

	@AfterClass
	public static void stop() throws Exception {
		zk.close();
		config.stop();
	}

	/** The other process: takes the lock named by args[0], releases it on a line from stdin. */
	public static void main(String[] args) throws Exception {
		// Holds the lock until a line arrives on stdin and prints the markers the parent waits
		// for.
		ReentrantLock lock = new ReentrantLock(args[0]);
		lock.lock();
		System.out.println("locked");
		new BufferedReader(new InputStreamReader(System.in)).readLine();
		lock.unlock();
		System.out.println("unlocked");
	}

	/**
	 * Reads the child's output until the exact line appears. If the stream ends first, the test
	 * fails.
	 */
	private static void await(BufferedReader in, String line) throws Exception {
		for (String l; (l = in.readLine()) != null; ) {
			if (l.equals(line)) return;
		}
		fail("no " + line);
	}

	@Test
	public void twoProcessesContendForJob() throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path")));
		for (String k : System.getProperties().stringPropertyNames()) {
			// Passes zkserver and the lion.* settings so the child uses the same ZooKeeper and
			// config server.
			if (k.startsWith("lion.") || k.equals("zkserver") || k.equals("lastWorkingConfigDir")) cmd.add("-D" + k + "=" + System.getProperty(k));
		}
		cmd.add(LockTest.class.getName());
		cmd.add("job");
		// The child's stderr is shown directly, while its stdout is piped for the markers.
		Process other = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		try {
			ReentrantLock mine = new ReentrantLock("job");
			BufferedReader in = new BufferedReader(new InputStreamReader(other.getInputStream()));
			await(in, "locked");
			// The lock is held by the other process, so an immediate trylock fails.
			assertFalse(mine.trylock());
			long t0 = System.nanoTime();
			assertFalse(mine.trylock(1, TimeUnit.SECONDS));
			// The timed trylock must wait about the full second before failing; 900 ms leaves room
			// for timer slack.
			assertTrue(System.nanoTime() - t0 >= TimeUnit.MILLISECONDS.toNanos(900));
			other.getOutputStream().write('\n');
			other.getOutputStream().flush();
			await(in, "unlocked");
			assertTrue(mine.trylock());
			// A second acquisition on the same instance is reentrant, so two unlocks are needed
			// before anyone else can take the lock.
			mine.lock();
			ReentrantLock third = new ReentrantLock("job");
			mine.unlock();
			// A separate instance on the same thread is still excluded, so ownership is not per
			// thread.
			assertFalse(third.trylock());
			mine.unlock();
			assertTrue(third.trylock());
			third.unlock();
			assertEquals(0, other.waitFor());
		} finally {
			// Destroying the child in finally keeps a failed assertion from leaving it holding the
			// lock.
			other.destroy();
		}
	}

	@Test
	public void readLocksShareAndExcludeTheWriteLock() throws Exception {
		// Separate instances with the same name compete for the same lock.
		ReentrantReadWriteLock a = new ReentrantReadWriteLock("rw"), b = new ReentrantReadWriteLock("rw");
		a.readLock().lock();
		assertTrue(b.readLock().trylock());
		ReentrantReadWriteLock w = new ReentrantReadWriteLock("rw");
		// A writer is excluded while any reader holds the lock.
		assertFalse(w.writeLock().trylock());
		a.readLock().unlock();
		b.readLock().unlock();
		assertTrue(w.writeLock().trylock());
		// A reader is excluded while the writer holds the lock.
		assertFalse(a.readLock().trylock());
		w.writeLock().unlock();
		assertTrue(a.readLock().trylock());
		a.readLock().unlock();
	}

	@Test
	public void pathRulesAndSimpleNodeRemoval() throws Exception {
		// A plain name goes under /dp/lock/demo, while a name starting with a slash goes directly
		// under /dp/lock.
		assertEquals("/dp/lock/demo/job", ZkClientManager.generateLockPath("job"));
		assertEquals("/dp/lock/shared/job", ZkClientManager.generateLockPath("/shared/job"));
		// A trailing slash or a space is rejected by the constructor with the message invalid
		// path: followed by the name.
		for (String bad : new String[] {"a/", "a b"}) {
			try {
				new ReentrantLock(bad);
				fail(bad);
			} catch (Exception e) {
				assertEquals("invalid path: " + bad, e.getMessage());
			}
		}
		CuratorFramework client = ZkClientManager.getClient();
		// With true, the node stays after the first unlock and is removed at the last one; with
		// false, it is kept.
		ReentrantLock simple = new ReentrantLock("/simple", true);
		simple.lock();
		simple.lock();
		simple.unlock();
		assertNotNull(client.checkExists().forPath("/dp/lock/simple"));
		simple.unlock();
		assertNull(client.checkExists().forPath("/dp/lock/simple"));
		ReentrantLock kept = new ReentrantLock("kept", false);
		kept.lock();
		kept.unlock();
		assertNotNull(client.checkExists().forPath("/dp/lock/demo/kept"));
	}
}
