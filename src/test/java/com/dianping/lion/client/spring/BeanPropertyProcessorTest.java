/*
 * Starts a Spring XML context whose placeholders are resolved by LionPlaceholderConfigurer. It
 * then changes values on the config server and checks that bean properties, a SpringConfig change
 * callback and an annotated group listener all follow. Spring creates the callback classes itself,
 * so static collections carry what they see back to the test thread. A placeholder resolved only
 * from JVM properties is shown not to be registered for updates.
 */
package com.dianping.lion.client.spring;

import com.dianping.lion.ConfigServerFixture;
import com.dianping.lion.client.ConfigChange;
import com.dianping.lion.client.ConfigEvent;
import com.dianping.lion.client.ConfigListener;
import com.dianping.lion.stub.ConfigServer;
import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.ByteArrayResource;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

public class BeanPropertyProcessorTest {

	/**
	 * Filled by Change on a notification thread and read by the test's wait loop, hence a
	 * concurrent map.
	 */
	static final Map<String, String> heard = new ConcurrentHashMap<String, String>();
	/**
	 * Filled by GroupListener, so the test can block until a group event arrives.
	 */
	static final BlockingQueue<ConfigEvent> groupEvents = new LinkedBlockingQueue<ConfigEvent>();

	/**
	 * java has a setter but no getter; the test reads the field directly.
	 */
	public static class Demo {
		private int timeout;
		private String owner;
		private String java;

		public int getTimeout() { return timeout; }
		public void setTimeout(int timeout) { this.timeout = timeout; }
		public String getOwner() { return owner; }
		public void setOwner(String owner) { this.owner = owner; }
		public void setJava(String java) { this.java = java; }
	}

	public static class Change implements ConfigChange {
		public void onChange(String key, String value) {
			heard.put(key, value);
		}
	}

	/**
	 * The annotation ties this listener to appkey demo, group default; the bean itself is declared
	 * in the XML.
	 */
	@LionConfigRepositoryListener(appkey = "demo", group = "default")
	public static class GroupListener implements ConfigListener {
		public void configChanged(ConfigEvent configEvent) {
			groupEvents.add(configEvent);
		}
	}

	/**
	 * One placeholder is a plain key, one (name) is a group key, and java.version comes only from
	 * JVM properties. SpringConfig gets a Change bean as its change property.
	 */
	static final String XML = "<beans xmlns='http://www.springframework.org/schema/beans'"
			+ " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
			+ " xsi:schemaLocation='http://www.springframework.org/schema/beans"
			+ " http://www.springframework.org/schema/beans/spring-beans.xsd'>"
			+ "<bean class='com.dianping.lion.client.spring.LionPlaceholderConfigurer'/>"
			+ "<bean id='demo' class='" + Demo.class.getName() + "'>"
			+ "<property name='timeout' value='${demo.timeout}'/><property name='owner' value='${name}'/>"
			+ "<property name='java' value='${java.version}'/></bean>"
			+ "<bean class='com.dianping.lion.client.SpringConfig'><property name='change'><bean class='"
			+ Change.class.getName() + "'/></property></bean>"
			+ "<bean class='" + GroupListener.class.getName() + "'/></beans>";

	@Test
	public void beanPropertiesListenersAndSpringConfigFollowChanges() throws Exception {
		ConfigServer server = ConfigServerFixture.start();
		GenericXmlApplicationContext ctx = new GenericXmlApplicationContext(new ByteArrayResource(XML.getBytes("UTF-8")));
		try {
			Demo demo = ctx.getBean(Demo.class);
			// 30 and a are the starting values in the fixture server's data.
			assertEquals(30, demo.getTimeout());
			assertEquals("a", demo.getOwner());
			assertEquals(System.getProperty("java.version"), demo.java);
			// resolved by neither Lion source: not registered
			assertNull(BeanPropertyProcessor.getBeanPropertiesByKey("java.version"));
			assertNull(BeanPropertyProcessor.getBeanPropertiesByNamespace("demo", "default", "java.version"));

			// One change to a plain key and one to a group key, so both update paths are
			// exercised.
			server.set("demo.timeout", "45");
			server.setGroupConfig("demo", "default", "name", "b");
			// The group event carries the bare key name, not a prefixed one.
			ConfigEvent event = groupEvents.poll(10, TimeUnit.SECONDS);
			assertEquals("name", event.getKey());
			assertEquals("b", event.getValue());
			// Bean updates and the change callback arrive asynchronously, so the loop waits up to
			// 10 s, checking every 50 ms, for all three.
			long end = System.currentTimeMillis() + 10000;
			while ((demo.getTimeout() != 45 || !"b".equals(demo.getOwner()) || heard.isEmpty())
					&& System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
			assertEquals(45, demo.getTimeout());
			assertEquals("b", demo.getOwner());
			assertEquals("45", heard.get("demo.timeout"));
		} finally {
			ctx.close();
			server.stop();
		}
	}
}
