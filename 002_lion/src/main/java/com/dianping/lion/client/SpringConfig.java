/*
 * Stores a ConfigChange listener and registers it with the shared ConfigCache instance; the
 * constructor only runs InitializeConfig's setup.
 */
package com.dianping.lion.client;

import java.io.IOException;

public class SpringConfig extends InitializeConfig {

    private ConfigChange change;

    public SpringConfig() throws IOException {
        super();
    }

    public ConfigChange getChange() {
        return change;
    }

    public void setChange(ConfigChange change) throws LionException {
        this.change = change;
        // The field is set first, so it keeps the new listener even if registration throws
        // LionException.
        ConfigCache.getInstance().addChange(change);
    }
}
