/*
 * Turns Curator connection-state events into LockState reports for one held lock, and passes each
 * change to a LockStateListener. Its state starts at LOST, and the owning lock sets it to GET
 * after registering it.
 */
package com.dianping.lion.lock;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;

class LockConnectionListener implements ConnectionStateListener {
	private LockStateListener listener;
	private LockState state = LockState.LOST;
	
	LockConnectionListener(LockStateListener listener)
	{
		this.listener = listener;
	}
	
	public void setState(LockState newState)
	{
		state = newState;
	}
	
	public LockState getState()
	{
		return state;
	}

	/**
	 * Events are handled only while in GET or MAYLOSS, so a listener that has reached LOST stays
	 * silent until its owner replaces it. SUSPENDED maps to MAYLOSS, LOST maps to LOST, and both
	 * CONNECTED and RECONNECTED map back to GET.
	 */
	public void stateChanged(CuratorFramework client, ConnectionState newState) {
		if(state == LockState.GET ||
				state == LockState.MAYLOSS)
		{
			if(newState == ConnectionState.SUSPENDED)
			{
				state = LockState.MAYLOSS;
				listener.stateChanged(LockState.MAYLOSS);
			}
			else if(newState == ConnectionState.LOST)
			{
				state = LockState.LOST;
				listener.stateChanged(LockState.LOST);
			}
			else if(newState == ConnectionState.RECONNECTED)
			{
				state = LockState.GET;
				listener.stateChanged(LockState.GET);
			}
			else if(newState == ConnectionState.CONNECTED)
			{
				state = LockState.GET;
				listener.stateChanged(LockState.GET);
			}
		}
	}
}
