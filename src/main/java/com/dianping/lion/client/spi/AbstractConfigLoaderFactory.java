/*
 * Gives each config loader factory a logger named after its concrete subclass through getClass().
 */
package com.dianping.lion.client.spi;

import com.dianping.lion.client.log.Logger;
import com.dianping.lion.client.log.LoggerFactory;

public abstract class AbstractConfigLoaderFactory implements ConfigLoaderFactory {

	protected Logger logger = LoggerFactory.getLogger(getClass());

}
