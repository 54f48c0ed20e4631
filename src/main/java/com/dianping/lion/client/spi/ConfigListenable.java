/*
 * Registers config listeners and passes a ConfigEvent to each of them; AbstractConfigLoader keeps
 * them in a concurrent set.
 */
package com.dianping.lion.client.spi;

import com.dianping.lion.client.ConfigEvent;
import com.dianping.lion.client.ConfigListener;

public interface ConfigListenable {
    void addConfigListener(ConfigListener configListener);

    void removeConfigListener(ConfigListener configListener);

    void fireConfigChanged(ConfigEvent configEvent);
}
