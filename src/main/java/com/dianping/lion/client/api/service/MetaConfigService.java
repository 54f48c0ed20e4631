/*
 * Declares a single GET to /metaConfig that sends env, ip and app as named arguments and returns a
 * Response.
 */
package com.dianping.lion.client.api.service;

import com.dianping.lion.client.api.Response;
import com.dianping.lion.client.api.annotation.GET;
import com.dianping.lion.client.api.annotation.Param;

public interface MetaConfigService {

    @GET("/metaConfig")
    Response metaConfig(@Param("env") String env, @Param("ip") String ip, @Param("app") String app);
}
