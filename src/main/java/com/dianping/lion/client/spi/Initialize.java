/*
 * Runtime annotation naming the no-argument method that AbstractConfigLoaderFactory invokes after
 * properties are set.
 */
package com.dianping.lion.client.spi;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Initialize {
    String DEFAULT = "initialize";

    String value() default DEFAULT;
}
