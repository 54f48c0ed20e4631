/*
 * Gives an object a name; AbstractConfigLoader returns its simple class name.
 */
package com.dianping.lion.client.spi;

public interface Named {
    String getName();
}
