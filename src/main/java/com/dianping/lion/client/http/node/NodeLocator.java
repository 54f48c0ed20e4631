/*
 * Picks server nodes: the current one, a next one, and a replaceable server list.
 */
package com.dianping.lion.client.http.node;

import java.util.List;

public interface NodeLocator {
	Node get() throws NoNodeException;
	Node next() throws NoNodeException;
	void update(List<String> servers);
	boolean isEmpty();
}
