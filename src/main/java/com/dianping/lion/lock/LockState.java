/*
 * Lock health reported to listeners: held, possibly lost, or lost.
 */
package com.dianping.lion.lock;

public enum LockState {
	GET,
	MAYLOSS,
	LOST
}
