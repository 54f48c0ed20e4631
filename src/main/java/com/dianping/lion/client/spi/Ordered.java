/*
 * Exposes an int order through a method rather than through the @Order annotation.
 */
package com.dianping.lion.client.spi;

public interface Ordered {
    int getOrder();
}
