package com.dianping.lion.client;

import static org.junit.Assert.*;

import com.dianping.lion.ConfigServerFixture;
import com.dianping.lion.Environment;
import com.dianping.lion.stub.ConfigServer;
import java.util.*;
import org.junit.*;

/** Typed reads through the default manager, Lion and the builder, against the stand-in. */
public class ConfigManagerTest {

	static ConfigServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = ConfigServerFixture.start();
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Test
	public void readsTypedValues() throws Exception {
		ConfigManager cm = ConfigManagerFactory.getConfigManager();
		// The factory hands out one shared instance.
		assertSame(cm, ConfigManagerFactory.getConfigManager());
		assertEquals(30, cm.getIntValue("demo.timeout", 0));
		assertEquals(0.5, cm.getDoubleValue("demo.ratio"), 0);
		assertEquals(Arrays.asList(1, 2, 3), cm.getList("demo.list", Integer.class));
		assertEquals(Collections.singletonMap("a", 1), cm.getMap("demo.map", Integer.class));
		assertTrue(Lion.getBooleanValue("demo.flag", false));
		assertEquals("30", Lion.get("demo.timeout"));
		assertEquals("demo", Environment.getAppName());

		assertEquals("fallback", Lion.get("demo.missing", "fallback"));
		assertEquals(7, cm.getIntValue("demo.missing", 7));
		// The boxed getter without a default gives null for a missing key, while the overload with
		// a default gives the default.
		assertNull(cm.getIntValue("demo.missing"));

		// A value that is not a list. It arrives by poll, so the loop retries for up to 10 s until
		// getList throws a LionException that names the bad value.
		server.set("demo.list", "oops");
		long end = System.currentTimeMillis() + 10000;
		for (;;) {
			try {
				cm.getList("demo.list");
				assertTrue("demo.list still parses", System.currentTimeMillis() < end);
				Thread.sleep(100);
			} catch (LionException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("oops"));
				break;
			}
		}
	}

	@Test
	public void propertiesContextAndBuilder() throws Exception {
		// The builder makes a separate manager, and setProperties overrides the server's value
		// only in that manager.
		ConfigManager built = ConfigManagerFactory.builder().uploadStat(false).useCache(false).build();
		assertNotSame(built, ConfigManagerFactory.getConfigManager());
		assertEquals(Boolean.TRUE, built.getBooleanValue("demo.flag"));
		built.setProperties(Collections.singletonMap("demo.flag", "false"));
		assertFalse(built.getBooleanValue("demo.flag", true));

		Set<String> sources = new HashSet<String>(Collections.singleton("ZK"));
		ConfigManager cm = ConfigManagerFactory.getConfigManager();
		// A context with only ZK in its sources, and DEFAULT_EMPTY_CONTEXT, both yield the default
		// here. The plain read yields 0.5.
		assertEquals("dflt", cm.get("demo.ratio", "dflt", new ConfigContext(true, false, sources)));
		assertEquals("dflt", cm.get("demo.ratio", "dflt", ConfigContext.DEFAULT_EMPTY_CONTEXT));
		assertEquals("0.5", cm.get("demo.ratio", "dflt"));
	}
}
