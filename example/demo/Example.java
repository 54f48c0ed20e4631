/*
 * Runs one pass over the client API and prints each result: typed reads through the default
 * ConfigManager and the static Lion helpers, a listener on one key, two appkey/group repositories
 * and a file config, then the two optional steps chosen by system properties. A final sleep keeps
 * the JVM alive so that the listener can report changes before main returns.
 */
package demo;

import com.dianping.lion.client.ConfigEvent;
import com.dianping.lion.client.ConfigListener;
import com.dianping.lion.client.ConfigManager;
import com.dianping.lion.client.ConfigManagerFactory;
import com.dianping.lion.client.ConfigRepository;
import com.dianping.lion.client.ConfigRepositoryManager;
import com.dianping.lion.client.Lion;
import com.dianping.lion.client.fileconfig.FileConfigClient;
import com.dianping.lion.lock.ReentrantLock;
import com.sankuai.meituan.shangou.open.sdk.domain.SystemParam;
import com.sankuai.meituan.shangou.open.sdk.request.OrderConfirmRequest;

/**
 * The short example: reads keys, groups and a file config from the config server, listens on
 * one key, takes a lock when -Dzkserver is given and sends one open-platform request when
 * -Dsg.example=true. Argument: seconds to keep listening (default 0).
 */
public class Example {

	public static void main(String[] args) throws Exception {
		ConfigManager configManager = ConfigManagerFactory.getConfigManager();
		System.out.println("demo.timeout = " + configManager.getIntValue("demo.timeout"));
		System.out.println("demo.ratio = " + configManager.getDoubleValue("demo.ratio"));
		System.out.println("demo.list = " + configManager.getList("demo.list", Integer.class));
		System.out.println("demo.map = " + configManager.getMap("demo.map", Integer.class));
		System.out.println("demo.flag = " + Lion.getBooleanValue("demo.flag", false));
		// A missing key yields the given "fallback" instead of null.
		System.out.println("demo.missing = " + Lion.get("demo.missing", "fallback"));

		// The listener is added after the reads above, so it reports only changes that arrive from
		// here on, mostly during the sleep at the end.
		configManager.addConfigListener("demo.timeout", new ConfigListener() {
			@Override
			public void configChanged(ConfigEvent event) {
				System.out.println("demo.timeout changed: " + event.getOldValue() + " -> " + event.getValue());
			}
		});

		ConfigRepository gray = ConfigRepositoryManager.getInstance().getConfigRepository("demo", "gray");
		System.out.println("demo/gray timeout = " + gray.get("timeout") + ", name = " + gray.get("name"));
		System.out.println("demo/default = " + ConfigRepositoryManager.getInstance().getConfigRepository("demo", "default").getConfigs());

		System.out.println("rules.json = " + new FileConfigClient("demo").getFileContent("rules.json"));

		// Runs only when -Dzkserver is set; the lock is held just between the two prints.
		if (System.getProperty("zkserver") != null) {
			ReentrantLock lock = new ReentrantLock("job");
			lock.lock();
			System.out.println("lock job taken");
			lock.unlock();
			System.out.println("lock job released");
		}

		// Boolean.getBoolean is true only when the system property equals "true", ignoring case,
		// so leaving -Dsg.example unset skips the request.
		if (Boolean.getBoolean("sg.example")) {
			OrderConfirmRequest confirm = new OrderConfirmRequest(new SystemParam("YOUR_APP_ID", "YOUR_APP_SECRET"));
			confirm.setOrder_id("1001");
			System.out.println("open platform: " + confirm.doRequest());
		}

		// With no argument the wait is 0 ms and main returns at once; "30" sleeps 30 * 1000 =
		// 30000 ms, and a non-numeric argument throws NumberFormatException.
		long seconds = args.length > 0 ? Long.parseLong(args[0]) : 0;
		Thread.sleep(seconds * 1000);
	}
}
