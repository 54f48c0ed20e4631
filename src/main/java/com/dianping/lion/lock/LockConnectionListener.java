/*
 * Translates Curator connection-state changes into lock states for a LockStateListener, but only
 * while the owning lock has marked it GET or MAYLOSS. A suspended connection reports MAYLOSS, a
 * lost one LOST, and a reconnect or connect GET. Once LOST, later events are ignored until the
 * owner calls setState again.
 */
package com.dianping.lion.lock;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;

// Listener for sessionExpire situation
class LockConnectionListener implements ConnectionStateListener {

	private LockStateListener listener;
	/**
	 * Starts LOST so that connection events are ignored until the lock sets GET after acquiring.
	 */
	private LockState state = LockState.LOST;

	LockConnectionListener(LockStateListener listener) {
		this.listener = listener;
	}

	public void setState(LockState newState) {
		this.state = newState;
	}

	public LockState getState() {
		return state;
	}

	@Override
	public void stateChanged(CuratorFramework client, ConnectionState newState) {
		if (state == LockState.GET || state == LockState.MAYLOSS) {
			if (newState == ConnectionState.SUSPENDED) {
				state = LockState.MAYLOSS;
				listener.stateChanged(LockState.MAYLOSS);
			} else if (newState == ConnectionState.LOST) {
				state = LockState.LOST;
				listener.stateChanged(LockState.LOST);
			} else if (newState == ConnectionState.RECONNECTED) {
				state = LockState.GET;
				listener.stateChanged(LockState.GET);
			} else if (newState == ConnectionState.CONNECTED) {
				state = LockState.GET;
				listener.stateChanged(LockState.GET);
			}
		}
	}
}
