/*
 * Checks that MetaConfigManager takes its settings from the config server's meta data. It also
 * checks that system properties override those settings, and that server-side changes are picked
 * up on refresh and passed to listeners. refreshInterval is set to 1000 before the manager starts
 * so refreshes come quickly. Both that property and the server are cleaned up in the outer
 * finally.
 */
package com.dianping.lion.client.meta;

import static org.junit.Assert.*;

import com.dianping.lion.ConfigServerFixture;
import com.dianping.lion.stub.ConfigServer;
import java.util.Map;
import java.util.concurrent.*;
import org.junit.Test;

/** Meta settings from the stand-in's /metaConfig, refreshed, under system properties. */
public class MetaConfigManagerTest {

	@Test
	public void takesServerSettingsSystemPropertiesWin() throws Exception {
		System.setProperty("refreshInterval", "1000");
		ConfigServer server = ConfigServerFixture.start();
		try {
			MetaConfigManager meta = MetaConfigManager.getInstance();
			assertEquals(server.address(), meta.getHttpServers());
			assertEquals(60000, meta.getSyncInterval());
			assertEquals(30000, meta.getPollTimeout());
			// These are the meta values the fixture server provides.
			assertEquals(100, (int) meta.getUploadSize());

			System.setProperty("pollTimeout", "1234");
			System.setProperty("syncInterval", "10");
			try {
				assertEquals(1234, meta.getPollTimeout());
				// A syncInterval property of 10 is expected to come back as 1000, not 10.
				assertEquals(1000, meta.getSyncInterval());
			} finally {
				System.clearProperty("pollTimeout");
				System.clearProperty("syncInterval");
			}
			// Once the property is cleared, the server value returns, so overrides are read on
			// each call.
			assertEquals(30000, meta.getPollTimeout());

			final Map<String, String> changes = new ConcurrentHashMap<String, String>();
			meta.addConfigListener(new MetaConfigListener() {
				public void metaConfigChanged(String key, String value) {
					changes.put(key, value);
				}
			});
			server.setMeta("pollTimeout", "31000");
			try {
				// Polls every 100 ms for up to 5 s until a refresh reports the change.
				for (long end = System.currentTimeMillis() + 5000; !changes.containsKey("pollTimeout") && System.currentTimeMillis() < end; ) {
					Thread.sleep(100);
				}
				assertEquals("31000", changes.get("pollTimeout"));
				assertEquals(31000, meta.getPollTimeout());
			} finally {
				// Restores the server value and waits until the manager sees it, because the
				// manager is a process-wide singleton that later tests also read.
				server.setMeta("pollTimeout", "30000");
				for (long end = System.currentTimeMillis() + 5000; meta.getPollTimeout() != 30000 && System.currentTimeMillis() < end; ) {
					Thread.sleep(100);
				}
			}
			assertEquals(30000, meta.getPollTimeout());
		} finally {
			System.clearProperty("refreshInterval");
			server.stop();
		}
	}
}
