/*
 * Declares one POST to /uploadStat that sends the list of ConfigRecord as its @Body argument, with
 * a Content-Type header of application/json.
 */
package com.dianping.lion.client.api.service;

import com.dianping.lion.client.api.Response;
import com.dianping.lion.client.api.annotation.Body;
import com.dianping.lion.client.api.annotation.Headers;
import com.dianping.lion.client.api.annotation.POST;

import java.util.List;

public interface StatService {

    @POST("/uploadStat")
    @Headers("Content-Type:application/json")
    Response upload(@Body List<ConfigRecord> configRecords);
}
