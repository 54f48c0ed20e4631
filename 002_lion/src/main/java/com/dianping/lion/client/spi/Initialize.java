package com.dianping.lion.client.spi;

/**
 * Names the no-argument method to run after properties are populated.
 */
public @interface Initialize {
    String DEFAULT = "initialize";

    String value() default DEFAULT;
}
