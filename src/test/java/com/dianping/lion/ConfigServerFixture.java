package com.dianping.lion;

import com.dianping.lion.stub.ConfigServer;

import java.io.File;
import java.io.IOException;

/**
 * Starts the config-server stand-in on a free local port with the sample data and points the
 * client at it; call before the first use of any config-client class.
 */
public class ConfigServerFixture {

	public static ConfigServer start() throws IOException {
		ConfigServer server = ConfigServer.start(0, new File("stubs/config-server-data.json"));
		server.setHoldMillis(1000);
		System.setProperty("lion.meta.url", "127.0.0.1:" + server.port());
		System.setProperty("lion.region.url", "127.0.0.1:" + server.port());
		System.setProperty("lion.app.name", "demo");
		return server;
	}
}
