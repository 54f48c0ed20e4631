/*
 * Switch for whether an object is active; AbstractConfigLoader starts it as true.
 */
package com.dianping.lion.client.spi;

public interface Enabled {
    boolean isEnabled();

    void setEnabled(boolean enabled);
}
