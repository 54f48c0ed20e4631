/*
 * Tests server choice over the httpServers list, which holds one live server and one closed local
 * port. The class setup searches for a port that the locator ring returns first, such that failing
 * that node makes next() return the live server. It then publishes both addresses in that order
 * through the httpServers system property. The tests check that reads go through the live server,
 * that project locators follow meta-config changes, and that failover and background health checks
 * work.
 */
package com.dianping.lion.client.http.node;

import static org.junit.Assert.*;

import com.dianping.lion.ConfigServerFixture;
import com.dianping.lion.client.ConfigManagerFactory;
import com.dianping.lion.stub.ConfigServer;
import java.net.ServerSocket;
import org.junit.*;

/** Server choice over httpServers, one of them down (a closed local port). */
public class NodeManagerTest {

	static ConfigServer server;
	static String live, dead;

	@BeforeClass
	public static void start() throws Exception {
		server = ConfigServerFixture.start();
		live = server.address();
		// a closed port that the ring picks first, with the live server among the next picks
		while (dead == null) {
			ServerSocket socket = new ServerSocket(0);
			String candidate = "127.0.0.1:" + socket.getLocalPort();
			// Closing the socket leaves a port that nothing listens on, so connections to it are
			// refused.
			socket.close();
			NodeLocatorImpl ring = new NodeLocatorImpl(candidate + "," + live);
			Node first = ring.get();
			if (first.getAddress().equals(candidate)) {
				// Marks the candidate as failed so that next() moves past it.
				fail(first);
				try {
					// If next() finds no node or returns something other than the live server,
					// dead stays null and the loop tries another port.
					dead = ring.next().getAddress().equals(live) ? candidate : null;
				} catch (NoNodeException e) {
				}
			}
		}
		// Set before any test reads the server list.
		System.setProperty("httpServers", dead + "," + live);
	}

	@AfterClass
	public static void stop() {
		System.clearProperty("httpServers");
		server.stop();
	}

	/**
	 * Reports MAX_CONTINUOUS_FAILURE failures in a row on the node.
	 */
	static void fail(Node node) {
		for (int i = 0; i < Node.MAX_CONTINUOUS_FAILURE; i++) {
			node.setState(false);
		}
	}

	@Test
	public void readsGoThroughTheLiveServer() throws Exception {
		// Getting the server's value 30 shows the read reached the live server even though the
		// dead one is listed first.
		assertEquals(30, ConfigManagerFactory.getConfigManager().getIntValue("demo.timeout", 0));
		assertEquals(live, NodeManager.getInstance().getNodeLocator(null).get().getAddress());
	}

	@Test
	public void projectLocatorsHandedOutFollowServerChanges() throws Exception {
		System.setProperty("solo.httpServers", dead);
		NodeLocator first = NodeManager.getInstance().getNodeLocator("solo");
		// The same project is requested twice before the change; the locator from the first call
		// must still follow the change.
		NodeManager.getInstance().getNodeLocator("solo");
		NodeManager.getInstance().metaConfigChanged("solo.httpServers", live);
		assertEquals(live, first.get().getAddress());
	}

	@Test
	public void locatorFailsOverAndHealthCheckRestores() throws Exception {
		NodeLocatorImpl ring = new NodeLocatorImpl(dead + "," + live);
		Node first = ring.get();
		assertEquals(dead, first.getAddress());
		fail(first);
		Node second = ring.next();
		assertEquals(live, second.getAddress());
		// After failover, get() keeps returning the live node.
		assertSame(second, ring.get());

		// an unhealthy node is checked (GET /) in the background and picked again once it answers
		NodeLocatorImpl single = new NodeLocatorImpl(live);
		// A ring with a single node, so failing it leaves no other node to fall back to.
		Node node = single.getAll().iterator().next();
		fail(node);
		assertSame(node, single.get());
		assertTrue(node.isHealthy());
	}
}
