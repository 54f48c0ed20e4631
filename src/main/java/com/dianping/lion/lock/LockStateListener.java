/*
 * Receives each LockState change reported for a held lock.
 */
package com.dianping.lion.lock;

public interface LockStateListener {
	void stateChanged(LockState newState);
}
