/*
 * Declares config-store calls, each a POST whose arguments are named with @Param and whose result
 * is a Response. Several methods share one endpoint and differ only in which named argument they
 * send: four lookups go to /config2/get, two listings to /config2/list and two polls to
 * /config2/poll. The boxed Boolean and Integer parameters let callers pass null.
 */
package com.dianping.lion.client.api.service;

import com.dianping.lion.client.api.Response;
import com.dianping.lion.client.api.annotation.POST;
import com.dianping.lion.client.api.annotation.Param;

public interface ConfigService {

    @POST("/config2/get")
    Response getByKey(@Param("env") String env, @Param("key") String key, @Param("group") String group,@Param("resolveReference") String resolveReference);

    /**
     * Same endpoint and argument order as getByKey; only the name changes to "keys", so the one
     * string carries every key in whatever form the caller builds.
     */
    @POST("/config2/get")
    Response getByKeys(@Param("env") String env, @Param("keys") String keys, @Param("group") String group,@Param("resolveReference") String resolveReference);

    @POST("/config2/get")
    Response getByPrefix(@Param("env") String env, @Param("prefix") String prefix, @Param("group") String group,@Param("resolveReference") String resolveReference);

    @POST("/config2/get")
    Response getByProject(@Param("env") String env, @Param("project") String project, @Param("group") String group,@Param("resolveReference") String resolveReference);

    @POST("/config2/create")
    Response create(@Param("project") String project, @Param("key") String key, @Param("desc") String desc);

    @POST("/config2/set")
    Response set(@Param("env") String env, @Param("key") String key, @Param("value") String value, @Param("desc") String desc, @Param("group") String group);

    @POST("/config2/list")
    Response listKeysByPrefix(@Param("prefix") String prefix, @Param("withDesc") Boolean withDesc);

    @POST("/config2/list")
    Response listKeysByProject(@Param("project") String project, @Param("withDesc") Boolean withDesc);

    @POST("/config2/reset")
    Response reset(@Param("env") String env, @Param("key") String key);

    /**
     * Adds lastSeq to the listing arguments; pollKeysByProject mirrors it with a project in place
     * of the prefix.
     */
    @POST("/config2/poll")
    Response pollKeysByPrefix(@Param("prefix") String prefix, @Param("withDesc") Boolean withDesc,@Param("lastSeq") Integer lastSeq);

    @POST("/config2/poll")
    Response pollKeysByProject(@Param("project") String project, @Param("withDesc") Boolean withDesc,@Param("lastSeq") Integer lastSeq);

    @POST("/config2/delete")
    Response delete(@Param("key") String key);

    @POST("/config2/exists")
    Response exist(@Param("key") String key);
}
