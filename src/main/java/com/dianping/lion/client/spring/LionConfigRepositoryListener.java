package com.dianping.lion.client.spring;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

/**
 * Define <code>ConfigRepositoryListener</code> to receive notifications of config change.<br>
 * You can define the <code>ConfigRepositoryListener</code> implementation as a bean in your Spring XML configuration.
 * @see ConfigRepositoryListener
 * @see ConfigRepository
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
@Documented
@Component
public @interface LionConfigRepositoryListener {

    /**
     * appkey of <code>ConfigRepository</code>
     * @return
     */
	String appkey() default "";
    
    /**
     * group of <code>ConfigRepository</code>, 'default' as default
     * @return
     */
    String group() default "default";
    
    /**
     * name of <code>ConfigRepository</code>,
     * @return
     */
    String name() default "";
}
