/*
 * Process-wide singleton that hands out node locators for the HTTP config servers and keeps them
 * in step with meta config. Construction splits the default server list by region into a local and
 * a remote NodeLocatorImpl, chains them local first in a wrapper, and then registers the manager
 * as a config listener. A project with its own "<project>.httpServers" value gets its local and
 * remote locators followed by the default chain. metaConfigChanged routes server updates to the
 * default or the cached project locators, which are updated in place.
 */
package com.dianping.lion.client.http.node;

import com.dianping.lion.client.log.Logger;
import com.dianping.lion.client.log.LoggerFactory;
import com.dianping.lion.client.meta.MetaConfigListener;
import com.dianping.lion.client.meta.MetaConfigManager;
import com.dianping.lion.client.region.RegionManager;
import com.dianping.lion.client.region.RegionManagerLoader;
import com.dianping.lion.client.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NodeManager implements MetaConfigListener {
	private static Logger logger = LoggerFactory.getLogger(NodeManager.class);
	private static MetaConfigManager metaConfig = MetaConfigManager.getInstance();
	private static RegionManager regionManager = RegionManagerLoader.getRegionManager();

	/**
	 * Built eagerly when the class loads, so a missing default server list makes class
	 * initialization fail.
	 */
	private static NodeManager INSTANCE = new NodeManager();
	/**
	 * Cache keyed "<project>.local" and "<project>.remote"; entries are created on first request
	 * and later updated in place.
	 */
	private Map<String, NodeLocator> projectLocators;
	private NodeLocator localLocator;
	private NodeLocator remoteLocator;
	private NodeLocator defaultLocator;

	private NodeManager() {
		try {
			projectLocators = new ConcurrentHashMap<String, NodeLocator>();
			init();
			metaConfig.addConfigListener(this);
		} catch (Throwable e) {
			logger.error("Initialize NodeManager Error!", e);
			// Rethrown after logging, so a broken setup fails construction instead of leaving null
			// locators.
			throw e;
		}
	}

	public static NodeManager getInstance() {
		return INSTANCE;
	}

	private void init() {
		createDefaultLocator();
	}

	public NodeLocator getNodeLocator(String project) {
		// A null project goes straight to the shared default chain.
		if (project == null)
			return defaultLocator;
		if (isStandaloneProject(project)) {
			/*
			 * NodeLocatorWrapper首次访问哪个Locator没有差异，因为任意NodeLocator出错都会fallback到default的，
			 * 后续相同project调对应NodeLocator链接起来的Server正常时则会一直reuse，直到对应Server异常再进行fallback到defaultLocator，
			 * 不正常再恢复后会自动切换回来到自己对应的NodeLocator，因为它始终在defaultLocator前面（NodeLocator的get/next方法是遍历的）
			 */
			NodeLocatorWrapper nl = new NodeLocatorWrapper();
			// A fresh wrapper each call, around the project's locators kept in projectLocators,
			// so every wrapper handed out gets their updates.
			nl.add(createLocator(project));
			nl.add(defaultLocator);
			return nl;
		}
		return defaultLocator;
	}

	private void createDefaultLocator() {
		String httpServers = metaConfig.getHttpServers();
		// Fails fast, because without a default list no locator could serve a null project.
		if (StringUtils.isBlank(httpServers))
			throw new RuntimeException("default http servers is empty");

		List<String> localServers = new ArrayList<String>();
		List<String> remoteServers = new ArrayList<String>();
		separateServers(httpServers, localServers, remoteServers);

		// Either list may be empty; the wrapper then skips that locator, because its isEmpty is
		// true.
		localLocator = new NodeLocatorImpl(localServers);
		remoteLocator = new NodeLocatorImpl(remoteServers);
		defaultLocator = new NodeLocatorWrapper();
		((NodeLocatorWrapper) defaultLocator).add(localLocator);
		((NodeLocatorWrapper) defaultLocator).add(remoteLocator);
	}

	private boolean isStandaloneProject(String project) {
		// Checked on every getNodeLocator call, so a value set later takes effect on the next
		// call.
		String value = metaConfig.getConfig(project + "." + "httpServers");
		return StringUtils.isNotEmpty(value);
	}

	private NodeLocator createLocator(String project) {
		String projectServers = metaConfig.getConfig(project + "." + "httpServers");
		List<String> localServers = new ArrayList<String>();
		List<String> remoteServers = new ArrayList<String>();
		separateServers(projectServers, localServers, remoteServers);

		// putIfAbsent keeps a project's first locators; later calls discard the freshly built ones
		// and reuse the cached pair, which receives changes through updateLocator.
		projectLocators.putIfAbsent(project + ".local", new NodeLocatorImpl(localServers));
		projectLocators.putIfAbsent(project + ".remote", new NodeLocatorImpl(remoteServers));
		NodeLocator lnl = projectLocators.get(project + ".local");
		NodeLocator rnl = projectLocators.get(project + ".remote");
		NodeLocatorWrapper nl = new NodeLocatorWrapper();
		nl.add(lnl);
		nl.add(rnl);

		return nl;
	}

	public void metaConfigChanged(String key, String value) {
		// For example, "shop.httpServers" gives idx 5 and project "shop" by cutting off the dot,
		// while "httpServers" alone gives 0.
		int idx = key.indexOf("httpServers");
		if (idx == 0) {
			// An empty value is ignored and the current servers stay in place.
			if (StringUtils.isNotEmpty(value)) {
				updateDefaultLocator(value);
				logger.info("default http servers updated: " + value);
			}
		} else if (idx > 0) { // key is "<project>.httpServers"
			String project = key.substring(0, idx - 1);
			if (StringUtils.isNotEmpty(value)) {
				updateLocator(project, value);
				logger.info(project + " http servers updated: " + value);
			}
		}
	}

	private void updateDefaultLocator(String httpServers) {
		List<String> localServers = new ArrayList<String>();
		List<String> remoteServers = new ArrayList<String>();
		separateServers(httpServers, localServers, remoteServers);
		// Updated in place, so every wrapper already handed out, including project wrappers ending
		// in defaultLocator, sees the new servers.
		localLocator.update(localServers);
		remoteLocator.update(remoteServers);
	}

	private void updateLocator(String project, String projectServers) {
		List<String> localServers = new ArrayList<String>();
		List<String> remoteServers = new ArrayList<String>();
		separateServers(projectServers, localServers, remoteServers);

		NodeLocator lnl = projectLocators.get(project + ".local");
		// A project never requested through getNodeLocator has no cached locators, so its update
		// is dropped; the first later request reads the config afresh.
		if (lnl != null)
			lnl.update(localServers);

		NodeLocator rnl = projectLocators.get(project + ".remote");
		if (rnl != null)
			rnl.update(remoteServers);
	}

	/**
	 * Trims each comma-separated item, skips blanks and sorts by isInLocalRegion; for example, "a,
	 * ,b" yields two servers.
	 */
	private void separateServers(String servers, List<String> localServers, List<String> remoteServers) {
		String[] serverArray = servers.split(",");
		for (String server : serverArray) {
			server = server.trim();
			if (server.length() > 0) {
				if (regionManager.isInLocalRegion(server))
					localServers.add(server);
				else
					remoteServers.add(server);
			}
		}
	}

}
