package com.dianping.lion.client;

import com.dianping.lion.ConfigServerFixture;
import com.dianping.lion.client.http.ProjectRepository;
import com.dianping.lion.client.http.domain.PollParamsV2;
import com.dianping.lion.common.dto.PollNamespace;
import com.dianping.lion.stub.ConfigServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/** Grouped configs by appkey and group (v2) against the config-server stand-in. */
public class ConfigRepositoryTest {

	private static ConfigServer server;

	@BeforeClass
	public static void start() throws Exception {
		// Set before the server and managers start. It puts blk's default group in per-key mode
		// (KEY k).
		System.setProperty("blackProjects", "blk");
		server = ConfigServerFixture.start();
		server.setGroupConfig("demo", "gray", "ids", "[1,2]");
		server.setGroupConfig("inh", "default", "k1", "d1");
		server.setGroupConfig("inh", "default", "k2", "d2");
		server.setGroupConfig("inh", "g", "k1", "g1");
		// g inherits from inh's default group, while solo does not.
		server.setInherit("inh", "g", true);
		server.setGroupConfig("inh", "solo", "k1", "s1");
		server.setGroupConfig("blk", "default", "k", "v");
		server.setGroupConfig("blk", "g", "k", "gv");
		server.setGroupConfig("ds", "default", "x", "1");
		server.setGroupConfig("cl", "g", "k", "g1");
		server.setInherit("cl", "g", true);
	}

	@AfterClass
	public static void stop() {
		server.stop();
		System.clearProperty("blackProjects");
	}

	@Test
	public void grayReadsOwnAndInheritedValuesAndFollowsChanges() throws Exception {
		ConfigRepository gray = repo("demo", "gray"), def = repo("demo", "default");
		// timeout and name are not set above and come from the fixture's data. name is read
		// through the default group.
		assertEquals(Integer.valueOf(40), gray.getIntValue("timeout"));
		assertEquals("a", gray.get("name"));
		assertEquals(Arrays.asList(1, 2), gray.getList("ids", Integer.class));
		assertEquals(Collections.emptyList(), gray.getList("missing"));
		// A single name is read before the whole group is asked for, and getConfigs must still
		// return both names.
		assertEquals("30", def.get("timeout")); // one name cached before the whole group is asked for
		Map<String, String> all = new HashMap<String, String>();
		all.put("timeout", "30");
		all.put("name", "a");
		assertEquals(all, def.getConfigs());

		BlockingQueue<String> key = listen(gray, "timeout"), grayGroup = listen(gray, null), defGroup = listen(def, null);
		// A change through the server's admin endpoint must answer 200 and then reach the key
		// listener and the group listener.
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + server.address()
				+ "/admin/set?appkey=demo&group=gray&key=timeout&value=41").openConnection();
		c.setRequestMethod("POST");
		assertEquals(200, c.getResponseCode());
		assertEquals("timeout 40->41", next(key));
		assertEquals("timeout 40->41", next(grayGroup));
		assertEquals(Integer.valueOf(41), gray.getIntValue("timeout"));

		// A change in the default group also reaches gray's listeners, because gray reads name
		// from there.
		server.setGroupConfig("demo", "default", "name", "b");
		assertEquals("name a->b", next(grayGroup));
		assertEquals("name a->b", next(defGroup));
		assertEquals("b", gray.get("name"));
	}

	@Test
	public void inheritingGroupFallsBackToDefaultForNamesItLacks() throws Exception {
		ConfigRepository g = repo("inh", "g"), solo = repo("inh", "solo");
		assertEquals("g1", g.get("k1"));
		assertEquals("d2", g.get("k2"));
		assertEquals("s1", solo.get("k1"));
		assertNull(solo.get("k2"));
		BlockingQueue<String> gq = listen(g, null), soloq = listen(solo, null);

		// The default's new k1 is hidden by g's own k1, so the next event on g must be for k2.
		server.setGroupConfig("inh", "default", "k1", "d1x"); // g has its own k1: no event for g
		server.setGroupConfig("inh", "default", "k2", "b");
		assertEquals("k2 d2->b", next(gq));
		server.setGroupConfig("inh", "default", "k2", "c");
		assertEquals("k2 b->c", next(gq));
		assertEquals("c", g.get("k2"));
		// the periodic sync of g must not drop the inherited k2 (no "k2 c->null")
		ConfigRepositoryManager.getInstance().getProjectRepository("inh").sync();
		// Deleting g's own k1 exposes the default's d1x.
		server.deleteGroupConfig("inh", "g", "k1");
		assertTrue(next(gq).startsWith("k1 g1->"));
		assertEquals("d1x", g.get("k1"));
		assertEquals("c", g.get("k2"));
		// solo does not inherit, so it gets no event and k2 stays null.
		assertTrue(soloq.isEmpty());
		assertNull(solo.get("k2"));
	}

	@Test
	public void batchModeFollowsProjectAndGroup() throws Exception {
		repo("demo", "default").get("timeout");
		repo("demo", "gray").get("timeout");
		ConfigRepository blk = repo("blk", "default"), blkGroup = repo("blk", "g");
		assertEquals("v", blk.get("k"));
		assertEquals("gv", blkGroup.get("k"));
		assertEquals("1", repo("ds", "default").get("x"));
		// The expected modes are PROJECT for demo's default group and GROUP for gray. blk's
		// default group is KEY with the name, and blk g and ds default are GROUP.
		assertEquals("PROJECT", mode("demo", "default"));
		assertEquals("GROUP", mode("demo", "gray"));
		assertEquals("KEY k", mode("blk", "default"));
		assertEquals("GROUP", mode("blk", "g"));
		assertEquals("GROUP", mode("ds", "default"));
		assertEquals(Collections.singletonMap("k", "gv"), blkGroup.getConfigs());
		// A per-key group cannot load all its configs. The error arrives wrapped in a
		// LionException whose cause is also a LionException.
		try {
			blk.getConfigs();
			fail();
		} catch (LionException e) {
			assertTrue(e.getMessage(), e.getCause() instanceof LionException
					&& e.getMessage().contains("appkey [blk] group [default] not support batch get configs"));
		}
	}

	@Test
	public void emptyGroupCountsAsLoaded() throws Exception {
		assertNull(repo("none", "g").get("x"));
		// loaded with no configs: the cache answers for the name instead of asking the server again
		assertNotNull(ConfigRepositoryManager.getInstance().getProjectRepository("none").getGroupRepository("g").getCache("x"));
	}

	@Test
	public void clearedProjectForgetsInheritingGroups() throws Exception {
		assertNull(repo("cl", "g").get("missing")); // records g as inheriting from the default group
		ProjectRepository project = ConfigRepositoryManager.getInstance().getProjectRepository("cl");
		// After clear, only a recreated default group exists. The polled change below must still
		// update its cache with no inheriting group to notify.
		project.clear();
		project.createGroupRepository("default");
		ConfigValue cv = new ConfigValue("k2", "d2", null);
		cv.setName("k2");
		project.getGroupRepository("default").polledConfigChange(cv); // no child group left to tell
		assertEquals("d2", project.getGroupRepository("default").getCache("k2").getValue());
	}

	private static ConfigRepository repo(String appkey, String group) {
		return ConfigRepositoryManager.getInstance().getConfigRepository(appkey, group);
	}

	private static String mode(String appkey, String group) {
		PollParamsV2 params = new PollParamsV2();
		ConfigRepositoryManager.getInstance().getProjectRepository(appkey).getGroupRepository(group).assembleLongPollParams(params);
		// Each group puts exactly one namespace into the params. The result is the batch mode plus
		// the name when set, e.g. "KEY k".
		assertEquals(1, params.getNamespaces().size());
		PollNamespace ns = params.getNamespaces().iterator().next();
		return ns.getBatchMode() + (ns.getName() == null ? "" : " " + ns.getName());
	}

	private static BlockingQueue<String> listen(ConfigRepository repo, String name) {
		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		ConfigListener listener = new ConfigListener() {
			@Override
			public void configChanged(ConfigEvent e) {
				// Written as "key old->new" with no spaces around the arrow, unlike the other
				// tests.
				events.add(e.getKey() + " " + e.getOldValue() + "->" + e.getValue());
			}
		};
		if (name == null) {
			repo.addConfigListener(listener);
		} else {
			repo.addConfigListener(name, listener);
		}
		return events;
	}

	private static String next(BlockingQueue<String> events) throws InterruptedException {
		return events.poll(5, TimeUnit.SECONDS);
	}
}
