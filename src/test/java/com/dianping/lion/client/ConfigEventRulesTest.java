package com.dianping.lion.client;

import com.dianping.lion.ConfigServerFixture;
import com.dianping.lion.client.http.HttpConfigLoader;
import com.dianping.lion.client.http.HttpConfigLoaderFactory;
import com.dianping.lion.client.http.ProjectManager;
import com.dianping.lion.stub.ConfigServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/** When a change becomes an event, and which value wins. */
public class ConfigEventRulesTest {

	static ConfigServer server;
	static ConfigManagerImpl cm;
	static ProjectManager pm;
	static final List<String> events = new CopyOnWriteArrayList<String>();

	@BeforeClass
	public static void start() throws Exception {
		// A sync every second lets syncTurnsMissedDeletionIntoEvent see the deletion well inside
		// the 5 s that await allows.
		System.setProperty("syncInterval", "1000");
		server = ConfigServerFixture.start();
		cm = (ConfigManagerImpl) ConfigManagerFactory.getConfigManager();
		// Events reach this listener on other threads while tests scan the list, so the list is
		// copy-on-write. Each entry reads "key old -> new".
		cm.addConfigListener(e -> events.add(e.getKey() + " " + e.getOldValue() + " -> " + e.getValue()));
		cm.get("demo.timeout");
		pm = ((HttpConfigLoader) new HttpConfigLoaderFactory().getConfigLoader(null)).getProjectManagers().get("demo");
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	static ConfigValue value(String key, String value, long modifyTime) {
		ConfigValue cv = new ConfigValue(key, value, null);
		cv.setModifyTime(modifyTime);
		return cv;
	}

	/** Index of the first event of the key ending so, waited for; the listener gets events in order. */
	static int await(String key, String end) throws InterruptedException {
		// Scans every 50 ms for up to 5 s. The first match is returned so the caller can check
		// every event before it.
		for (long until = System.currentTimeMillis() + 5000; ; Thread.sleep(50)) {
			for (int i = 0; i < events.size(); i++) {
				if (events.get(i).startsWith(key + " ") && events.get(i).endsWith(end)) return i;
			}
			// Fails only once the deadline has passed, and the message lists every recorded event.
			assertTrue("no " + key + " ..." + end + " in " + events, System.currentTimeMillis() < until);
		}
	}

	@Test
	public void deletionOfNeverLoadedKeyFiresNothing() throws Exception {
		assertNull(cm.get("demo.absent")); // read, but the server never had it
		// A null value is a deletion of a key that was read but never held.
		pm.polledConfigChange(value("demo.absent", null, 1));
		cm.configChanged("HTTP", new ConfigEvent("demo.never", value("demo.never", null, 1), null));
		pm.polledConfigChange(value("demo.absent", "1", 1)); // the same path with a value does fire
		// Events arrive in order, so any event for demo.absent or demo.never would sit before
		// index i.
		int i = await("demo.absent", "-> 1");
		for (String e : events.subList(0, i)) {
			assertFalse(e, e.startsWith("demo.absent") || e.startsWith("demo.never"));
		}
	}

	@Test
	public void syncTurnsMissedDeletionIntoEvent() throws Exception {
		assertNull(cm.get("demo.ghost"));
		// a poll brought a value the server has no more: only the periodic sync (1 s) can tell
		pm.polledConfigChange(value("demo.ghost", "boo", 1));
		await("demo.ghost", "boo -> null");
		assertNull(cm.get("demo.ghost"));
	}

	@Test
	public void appOverrideHidesArchProjectChange() throws Exception {
		server.setGroupConfig("pigeon", "default", "pigeon.x", "1");
		server.setGroupConfig("pigeon", "default", "pigeon.y", "1");
		server.setGroupConfig("demo", "default", "demo.pigeon.x", "9");
		ConfigRepositoryManager repositories = ConfigRepositoryManager.getInstance();
		ConfigRepository pigeon = repositories.getConfigRepository("pigeon", "default");
		assertEquals("1", pigeon.get("pigeon.y")); // the app has no repository of its own yet
		// Once the app's own repository exists, demo.pigeon.x overrides pigeon.x for reads through
		// the pigeon repository.
		repositories.getConfigRepository("demo", "default");
		assertEquals("9", pigeon.get("pigeon.x")); // the app's own value wins
		BlockingQueue<String> heard = new LinkedBlockingQueue<String>();
		pigeon.addConfigListener(e -> heard.add(e.getKey() + " " + e.getValue()));
		server.setGroupConfig("pigeon", "default", "pigeon.x", "2");
		server.setGroupConfig("pigeon", "default", "pigeon.y", "2");
		// The pigeon.x change to 2 gives no event because the app's 9 hides it, so the pigeon.y
		// change is the first thing heard.
		assertEquals("pigeon.y 2", heard.poll(5, TimeUnit.SECONDS));
		assertEquals("9", pigeon.get("pigeon.x"));
	}

	@Test
	public void outOfOrderModifyTimesKeepNewerValue() throws Exception {
		// A pushed value is taken even with an older modify time (t - 1), and the sync then
		// restores the server's 0.5. A push newer than the server's copy (t + 1) survives the
		// sync.
		assertEquals("0.5", cm.get("demo.ratio"));
		long t = pm.getFromCache("demo.ratio").getModifyTime();
		cm.configChanged("HTTP", new ConfigEvent("demo.ratio", value("demo.ratio", "0.1", t - 1), null)); // late, older push
		assertEquals("0.1", cm.get("demo.ratio"));
		cm.doSyncCache("demo.ratio", new ConfigContext());
		assertEquals("0.5", cm.get("demo.ratio"));

		cm.configChanged("HTTP", new ConfigEvent("demo.ratio", value("demo.ratio", "0.9", t + 1), null)); // newer than the server's copy
		cm.doSyncCache("demo.ratio", new ConfigContext());
		assertEquals("0.9", cm.get("demo.ratio"));
	}
}
