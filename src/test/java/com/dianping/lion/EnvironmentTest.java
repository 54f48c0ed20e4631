package com.dianping.lion;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import org.junit.*;

/** App name from META-INF/app.properties, env from an appenv file, both on the class path. */
public class EnvironmentTest {

	@BeforeClass
	public static void classPath() throws Exception {
		File dir = Files.createTempDirectory("lion-env").toFile();
		new File(dir, "META-INF").mkdir();
		Files.write(new File(dir, "META-INF/app.properties").toPath(), "app.name= envdemo \n".getBytes());
		Files.write(new File(dir, "appenv").toPath(), "env=test\nswimlane= \ncell=c1\n".getBytes());
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {dir.toURI().toURL()}));
		System.clearProperty("lion.app.name");
	}

	@Test
	public void readsClassPathFiles() {
		assertEquals("envdemo", Environment.getAppName());
		assertEquals("qa", Environment.getEnv());
		assertEquals(System.getProperty("lion.env", "test"), Environment.getEnvironment());
	}

	@Test
	public void systemPropertyEnvWinsOverFile() {
		String old = System.getProperty("lion.env");
		System.setProperty("lion.env", "prod");
		try {
			EnvironmentLoader.Appenv appenv = EnvironmentLoader.loadAppenv();
			assertEquals("prod", appenv.getEnv());
			assertEquals("qa", appenv.getDeployenv());
			assertNull(appenv.getSwimlane());
			assertEquals("c1", appenv.getSet());
		} finally {
			if (old == null) System.clearProperty("lion.env"); else System.setProperty("lion.env", old);
		}
	}

	@Test
	public void appenvWithoutEnvOrDeployenvLoads() throws Exception {
		File file = File.createTempFile("appenv", null);
		Files.write(file.toPath(), "swimlane=s1\n".getBytes());
		System.setProperty("lion.custom.meta.config.path", file.getPath());
		try {
			EnvironmentLoader.Appenv appenv = EnvironmentLoader.loadAppenv();
			assertNull(appenv.getDeployenv());
			assertEquals("s1", appenv.getSwimlane());
		} finally {
			System.clearProperty("lion.custom.meta.config.path");
		}
	}
}
