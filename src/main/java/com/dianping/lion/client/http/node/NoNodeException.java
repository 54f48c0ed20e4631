/*
 * Checked exception raised when no server node can be chosen.
 */
package com.dianping.lion.client.http.node;

public class NoNodeException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoNodeException(String msg) {
		super(msg);
	}
}
