/*
 * Lets Spring inject a ConfigChange callback, which is wrapped and stored in the inherited
 * configListener field.
 */
package com.dianping.lion.client;

public class SpringConfig extends InitializeConfig {

	public SpringConfig() {
	}

	public void setChange(ConfigChange change) {
		this.configListener = new ConfigListenerWrapper(change);
	}

}
