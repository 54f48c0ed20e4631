package com.dianping.lion.client;

import com.dianping.lion.ConfigServerFixture;
import com.dianping.lion.client.http.PollWorker;
import com.dianping.lion.client.meta.MetaConfigManager;
import com.dianping.lion.client.util.FileUtils;
import com.dianping.lion.stub.ConfigServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;

/** Changes made on the config-server stand-in reach listeners, the persist directory and the usage stats. */
public class ConfigListenerTest {

	static ConfigServer server;
	static ConfigManager cm;
	static String dir;

	@BeforeClass
	public static void start() throws Exception {
		// Uploads and meta refreshes every second, so both land within the 5 s that eventually
		// waits.
		System.setProperty("uploadInterval", "1000");
		System.setProperty("refreshInterval", "1000");
		// A fresh temp directory, so files from earlier runs cannot satisfy the persist checks.
		System.setProperty("lastWorkingConfigDir", dir = Files.createTempDirectory("lion-lw").toString());
		server = ConfigServerFixture.start();
		server.set("demo.db.password", "s3cret");
		cm = ConfigManagerFactory.getConfigManager();
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	static void eventually(BooleanSupplier condition) throws InterruptedException {
		// Re-checks every 50 ms and fails after 5 s.
		for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(50)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}

	/**
	 * Null for a file that is absent or unreadable, so callers can wait on creation as well as
	 * deletion.
	 */
	static String file(String name) {
		try {
			return FileUtils.read(dir + "/" + name);
		} catch (Exception e) {
			return null;
		}
	}

	@Test
	public void listenersSeePolledChanges() throws Exception {
		final BlockingQueue<String> keyEvents = new LinkedBlockingQueue<String>();
		final List<String> global = new CopyOnWriteArrayList<String>();
		// The thread name "own" shows this listener runs on the executor it was added with.
		cm.addConfigListener("demo.timeout", e -> keyEvents.add(Thread.currentThread().getName() + " " + e.getOldValue() + " -> " + e.getValue()),
				Executors.newSingleThreadExecutor(r -> new Thread(r, "own")));
		cm.addConfigListener(e -> global.add(e.getKey() + " " + e.getOldValue() + " -> " + e.getValue()));
		assertEquals(30, (int) cm.getIntValue("demo.timeout"));
		assertEquals("0.5", cm.get("demo.ratio"));

		server.set("demo.timeout", "45");
		assertEquals("own 30 -> 45", keyEvents.poll(5, TimeUnit.SECONDS)); // on the executor it was added with
		assertEquals(45, (int) cm.getIntValue("demo.timeout"));
		server.delete("demo.timeout");
		assertEquals("own 45 -> null", keyEvents.poll(5, TimeUnit.SECONDS));
		assertEquals(7, cm.getIntValue("demo.timeout", 7));

		// A key that is never read must produce no event for the global listener.
		server.set("demo.flag", "false"); // never read
		server.set("demo.ratio", "0.7");
		eventually(() -> global.contains("demo.ratio 0.5 -> 0.7"));
		assertTrue(global.contains("demo.timeout 30 -> 45"));
		for (String e : global) {
			assertFalse(e, e.startsWith("demo.flag"));
		}
	}

	@Test
	public void persistDirFollowsReadKeys() throws Exception {
		assertEquals("{\"a\":1}", cm.get("demo.map"));
		assertEquals("s3cret", cm.get("demo.db.password"));
		eventually(() -> "{\"a\":1}".equals(file("demo.map")) && file("demo.db.password") != null);
		// The persisted copy of the password must not hold it in plain text.
		assertFalse(file("demo.db.password").contains("s3cret"));

		server.set("demo.map", "{\"a\":2}");
		server.delete("demo.db.password");
		// A deletion on the server removes the persisted file.
		eventually(() -> "{\"a\":2}".equals(file("demo.map")) && !new File(dir, "demo.db.password").exists());
	}

	@Test
	public void uploadsDigestsOfChangedValues() throws Exception {
		assertEquals("[1,2,3]", cm.get("demo.list"));
		server.set("demo.list", "[4]");
		// The expected upload is Base64 of the MD5 of the new value's UTF-8 bytes.
		final String digest = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest("[4]".getBytes("UTF-8")));
		eventually(() -> {
			for (Map<String, Object> r : server.uploads()) {
				if ("demo.list".equals(r.get("key")) && digest.equals(r.get("value"))) return true;
			}
			return false;
		});
		for (Map<String, Object> r : server.uploads()) {
			// An MD5 digest is 16 bytes, so every uploaded value must decode to exactly 16.
			assertEquals(r.toString(), 16, Base64.getDecoder().decode((String) r.get("value")).length);
			assertTrue(r.toString(), r.get("date") != null && "HTTP".equals(r.get("source")));
		}
	}

	@Test
	public void stoppedPollWorkerEndsItsThread() throws Exception {
		// Threads alive before the worker starts, so that only its new poll thread is checked.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		PollWorker worker = new PollWorker();
		Thread.sleep(200); // the task waits on its empty queue
		worker.stop();
		eventually(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> !before.contains(t) && t.getName().startsWith("lion-http-poll")));
	}

	@Test
	public void httpSwitchStopsAndRestartsPolling() throws Exception {
		final MetaConfigManager meta = MetaConfigManager.getInstance();
		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		server.set("demo.switch", "on");
		cm.addConfigListener("demo.switch", e -> events.add(e.getOldValue() + " -> " + e.getValue()));
		try {
			server.setMeta("httpEnabled", "false");
			eventually(() -> !meta.isHttpEnabled());
			server.set("demo.switch", "off");
			// If polling still ran, "off" would arrive within this wait.
			Thread.sleep(1500); // longer than the stand-in holds a poll
			for (String e : events) {
				assertFalse(e, e.endsWith("off"));
			}

			server.setMeta("httpEnabled", "true");
			eventually(() -> meta.isHttpEnabled() && "off".equals(cm.get("demo.switch")));
			// The catch-up "on -> off" may or may not have been recorded, so clear it. After that,
			// the next change must arrive as exactly "off -> back".
			events.clear();
			server.set("demo.switch", "back");
			assertEquals("off -> back", events.poll(5, TimeUnit.SECONDS));
		} finally {
			// Re-enables polling so that later tests in this process still receive changes.
			server.setMeta("httpEnabled", "true");
			eventually(meta::isHttpEnabled);
		}
	}
}
