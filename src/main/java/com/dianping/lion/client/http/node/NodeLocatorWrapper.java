/*
 * Chains locators in the order they were added. get and next ask each non-empty locator in turn,
 * swallow its NoNodeException and fall through to the next, and throw only when none of them
 * yields a node. The wrapper reports empty only when nothing was added, whatever the state of the
 * inner locators.
 */
package com.dianping.lion.client.http.node;

import java.util.ArrayList;
import java.util.List;

public class NodeLocatorWrapper implements NodeLocator {
	private List<NodeLocator> nls = new ArrayList<NodeLocator>();

	@Override
	public Node get() throws NoNodeException {
		for (NodeLocator nl : nls) {
			try {
				if (!nl.isEmpty()) {
					return nl.get();
				}
			} catch (NoNodeException e) {
				// ignore
			}
		}
		throw new NoNodeException("no node available");
	}

	@Override
	public Node next() throws NoNodeException {
		for (NodeLocator nl : nls) {
			try {
				if (!nl.isEmpty()) {
					return nl.next();
				}
			} catch (NoNodeException e) {
				// ignore
			}
		}
		throw new NoNodeException("no node available");
	}

	@Override
	public void update(List<String> servers) {
		// not supported
	}

	public void add(NodeLocator nl) {
		// Null and already present locators, compared by equals, are ignored, so each one appears
		// once.
		if (nl != null && !nls.contains(nl))
			nls.add(nl);
	}

	@Override
	public boolean isEmpty() {
		return nls.isEmpty();
	}

}
