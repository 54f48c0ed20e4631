/*
 * Picks an HTTP server from a consistent-hash ring. setupNodes places each server at 150 32-bit
 * MurmurHash points, publishes the new node set and ring, and resets the cursor. next hashes
 * "counter#localIp" onto the ring, advancing the counter on each try, and keeps the first healthy
 * node that differs from the current one. Unhealthy nodes get a background check at most once
 * every 30 seconds. Tries back off with growing sleeps, and get reuses the current node until next
 * replaces it.
 */
package com.dianping.lion.client.http.node;

import com.dianping.lion.client.log.Logger;
import com.dianping.lion.client.log.LoggerFactory;
import com.dianping.lion.client.monitor.Monitor;
import com.dianping.lion.client.monitor.MonitorLoader;
import com.dianping.lion.client.util.MurmurHash;
import com.dianping.lion.client.util.NetUtils;
import com.dianping.lion.client.util.TaskManager;
import com.dianping.lion.client.util.http.HttpClient;
import com.dianping.lion.client.util.http.HttpRequest;
import com.dianping.lion.client.util.http.HttpResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class NodeLocatorImpl implements NodeLocator {
	/**
	 * Number of attempts per next() call before it throws NoNodeException.
	 */
	private static int maxTries = 3;
	
	/**
	 * Ring points per server; more points spread clients more evenly across servers.
	 */
	private static int replica = 150;
	/**
	 * The attempt counter is taken modulo this, so the hashed string cycles through 10000
	 * variants.
	 */
	private static int mod = 10000;
	/**
	 * Part of the hashed string, so different hosts can land on different nodes for the same
	 * counter.
	 */
	private static String ip = NetUtils.getFirstLocalIp();
	private static Logger logger = LoggerFactory.getLogger(NodeLocatorImpl.class);

    private String servers;
	private volatile Set<Node> allNodes;
    private volatile TreeMap<Long, Node> sortedNodes;
    
    /**
     * Attempt counter fed into the hash; setupNodes resets it to 0.
     */
    private volatile int cmod = 0;
    /**
     * Current node; null means get() must call next() to pick one.
     */
    private volatile Node cnode;
    
	/**
	 * Delay before the next attempt: 0 means none, and a successful pick sets it to 500.
	 */
	private volatile int sleepTime = 0;
	private static int MAX_SLEEP_TIME = 5000;
	private static int MIN_SLEEP_TIME = 500;
	
	private static Monitor monitor;
	static {
		monitor = MonitorLoader.getMonitor();
	}
    
	public NodeLocatorImpl(String servers) {
		List<String> serverList = toList(servers, ",");
		setupNodes(serverList);
	}
	
	public NodeLocatorImpl(List<String> servers) {
		setupNodes(servers);
	}

	public String getServers() {
		return servers;
	}

	public Node get() throws NoNodeException {
		if (cnode == null)
			next();
		return cnode;
	}

	public Node next() throws NoNodeException {
		if (isEmpty())
			throw new NoNodeException("no node available: " + servers);
		// Each try sleeps first, so only a try made while sleepTime is 0 runs without delay.
		for (int i = 0; i < maxTries; i++) {
			trySleep();
			
			// For example, counter 10003 hashes the string "3#" followed by the local IP.
			Node next = getNode(ip, cmod++ % mod);
			// A try that lands on the current node is used up without switching or any health
			// check.
			if (!next.equals(cnode)) {
				if (next.isHealthy()) {
					cnode = next;
					monitor.logEvent("Lion.HTTP", next.getAddress());
					logger.info("current node: " + next);
					// Set to 500 rather than 0, so even the first try of a later next() sleeps.
					sleepTime = MIN_SLEEP_TIME; // reset
					return next;
				} else {
					logger.warn(next + " is not healthy");
					tryCheckNode(next);
				}
			}
		}

		throw new NoNodeException("no node available: " + servers);
	}
	
	public Set<Node> getAll() {
		return allNodes;
	}

	private Node getNode(String client, int cmod) {
		String vclient = cmod + "#" + client;
	    long hash = MurmurHash.hash(vclient);
		// Folds the high 32 bits into the low ones before truncation, so both halves affect the
		// ring position.
		hash += (hash ^ (hash >>> 32));
		hash &= 0xffffffffL; // truncate to 32-bits
	    Long key = sortedNodes.ceilingKey(hash);
	    // Past the last key the ring wraps to the first; next() never calls this when isEmpty().
	    if (key == null) {
	        key = sortedNodes.firstKey();
	    }
	    return sortedNodes.get(key);
	}

	@Override
	public void update(List<String> servers) {
		setupNodes(servers);
	}

	public void update(String servers) {
		List<String> serverList = toList(servers, ",");
		setupNodes(serverList);
	}
	
	@Override
	public boolean isEmpty() {
		return allNodes.isEmpty();
	}

	/**
	 * Each collection is fully built locally before it is published through its volatile field.
	 */
	private void setupNodes(List<String> servers) {
		Set<Node> anodes = new HashSet<Node>();
		TreeMap<Long, Node> snodes = new TreeMap<Long, Node>();
	    
		for (String server : servers) {
			Node node = new Node(server);
			anodes.add(node);
			// If two points hash equal, the later server takes that point.
			for (int i = 0; i < replica; i++) {
				long hash = MurmurHash.hash(server + "-" + i);
				hash &= 0xffffffffL; // truncate to 32-bits
				snodes.put(hash, node);
			}
		}
		
		this.servers = toString(servers, ",");
		this.allNodes = anodes;
		this.sortedNodes = snodes;

		// Clearing cnode makes the next get() pick from the new ring, and sleepTime 0 lets that
		// first try run without delay.
		this.cmod = 0;
		this.cnode = null;
		this.sleepTime = 0;
	}
	
	private void tryCheckNode(final Node node) {
		final long now = System.currentTimeMillis();
		// At most one background check per node every 30 seconds; the time is stamped before
		// submitting, so later callers inside the window skip it.
		if (now - node.getLastCheckTime() > 30000L) {
			node.setLastCheckTime(now); // ensure checked once in same period
			TaskManager.submit(new Runnable() {
				@Override
				public void run() {
					try {
						doCheckNode(node);
					} catch (Throwable t) {
						logger.warn("failed to check node: " + node + ", cause: " + t.getMessage());
					}
				}
			});
		}
	}
	
	private void doCheckNode(Node node) throws IOException {
		logger.info("checking node: " + node);
		HttpRequest request = HttpRequest.builder().host(node.getAddress()).path("/").build();
		HttpResponse response = HttpClient.execute(request);
		monitor.logEvent("Lion.CheckNode", node.getAddress(), response.isOK() ? Monitor.SUCCESS : Monitor.FAILURE, "");
		// Only an OK response changes the node, setting its continuous failure count to 0.
		if (response.isOK()) { // valid response means node is health
			node.setContinuousFailure(0);
			logger.info("node " + node + " is healthy");
		}
	}
	
	/**
	 * Splits on the regex, trims each item and drops blanks; null gives an empty list, and " a:80,
	 * ,b:80" gives [a:80, b:80].
	 */
	private List<String> toList(String servers, String regex) {
		if (servers == null)
			return Collections.<String> emptyList();
		List<String> serverList = new ArrayList<String>();
		String[] serverArray = servers.split(regex);
		for (String server: serverArray) {
			server = server.trim();
			if (server.length() > 0)
				serverList.add(server);
		}
		return serverList;
	}
	
	/**
	 * Sleeps for the current delay, then grows it: 0, 500, 1000, 2000, 4000, then 5000, because
	 * 4000*2 is capped at MAX_SLEEP_TIME.
	 */
	private void trySleep() {
		if (sleepTime > 0) {
			try {
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		sleepTime = sleepTime == 0 ? MIN_SLEEP_TIME // first sleep MIN_SLEEP_TIME
				: (sleepTime * 2 >= MAX_SLEEP_TIME ? MAX_SLEEP_TIME : sleepTime * 2); // dynamically increase sleep time
	}

	/**
	 * Joins with the separator: [a, b] gives "a,b" and an empty list gives "".
	 */
	private String toString(List<String> serverList, String separator) {
		if (serverList.isEmpty())
			return "";

		StringBuilder buf = new StringBuilder(256);
		boolean first = true;
		for (String srv: serverList) {
            if (first) {
                buf.append(srv);
                first = false;
            } else {
                buf.append(separator).append(srv);
            }
        }
		return buf.toString();
	}
	
}
