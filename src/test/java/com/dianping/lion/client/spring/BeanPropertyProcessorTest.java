package com.dianping.lion.client.spring;

import com.dianping.lion.ConfigServerFixture;
import com.dianping.lion.client.ConfigChange;
import com.dianping.lion.client.ConfigManager;
import com.dianping.lion.client.ConfigManagerFactory;
import com.dianping.lion.client.ConfigRepositoryManager;
import com.dianping.lion.client.SpringConfig;
import com.dianping.lion.client.spring.property.ConfigRepositoryPropertySource;
import com.dianping.lion.client.spring.property.LionPropertySource;
import com.dianping.lion.stub.ConfigServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.CompositePropertySource;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.MutablePropertySources;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.*;

public class BeanPropertyProcessorTest {

	static ConfigServer server;
	static ConfigManager manager;

	public static class Demo {
		@Value("${demo.timeout}") private int timeout;
		@Value("${name}") private String name;

		public int getTimeout() { return timeout; }
		public void setTimeout(int timeout) { this.timeout = timeout; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
	}

	@BeforeClass
	public static void start() throws Exception {
		server = ConfigServerFixture.start();
		manager = ConfigManagerFactory.getConfigManager();
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	static MutablePropertySources lionSources(MutablePropertySources sources) {
		CompositePropertySource lion = new CompositePropertySource("LionPropertySources");
		lion.addPropertySource(new MapPropertySource("local", Collections.<String, Object>singletonMap("local.key", "v")));
		lion.addPropertySource(new ConfigRepositoryPropertySource("demo-default", ConfigRepositoryManager.getInstance().getConfigRepository("demo", "default")));
		lion.addPropertySource(new LionPropertySource("lion", manager));
		sources.addFirst(lion);
		return sources;
	}

	@Test
	public void beanPropertiesAndSpringConfigFollowChanges() throws Exception {
		final Map<String, String> heard = new ConcurrentHashMap<String, String>();
		AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
		MutablePropertySources sources = lionSources(ctx.getEnvironment().getPropertySources());
		ctx.registerBean("demo", Demo.class);
		ctx.registerBean(SpringConfig.class, bd -> bd.getPropertyValues().add("change", new ConfigChange() {
			public void onChange(String key, String value) {
				heard.put(key, value);
			}
		}));
		ctx.refresh();
		try {
			Demo demo = ctx.getBean(Demo.class);
			assertEquals(30, demo.getTimeout());
			assertEquals("a", demo.getName());
			BeanPropertyProcessor.registerBeanProperty(sources, "demo.timeout", "demo", "timeout");
			BeanPropertyProcessor.registerBeanProperty(sources, "name", "demo", "name");
			InnerConfigListener listener = new InnerConfigListener(ctx);
			manager.addConfigListener(listener);
			manager.addConfigListener("demo", "default", listener);

			server.set("demo.timeout", "45");
			server.setGroupConfig("demo", "default", "name", "b");
			long end = System.currentTimeMillis() + 10000;
			while ((demo.getTimeout() != 45 || !"b".equals(demo.getName()) || heard.isEmpty())
					&& System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
			assertEquals(45, demo.getTimeout());
			assertEquals("b", demo.getName());
			assertEquals("45", heard.get("demo.timeout"));
		} finally {
			ctx.close();
			server.set("demo.timeout", "30");
			server.setGroupConfig("demo", "default", "name", "a");
		}
	}

	@Test
	public void keyResolvedByNeitherSourceRegistersNothing() {
		MutablePropertySources sources = lionSources(new MutablePropertySources());
		BeanPropertyProcessor.registerBeanProperty(sources, "no.such.key", "demo", "timeout");
		BeanPropertyProcessor.registerBeanProperty(sources, "local.key", "demo", "timeout");
		for (String key : new String[] {"no.such.key", "local.key"}) {
			assertNull(BeanPropertyProcessor.getBeanPropertiesByKey(key));
			assertNull(BeanPropertyProcessor.getBeanPropertiesByNamespace("demo", "default", key));
		}
	}
}
