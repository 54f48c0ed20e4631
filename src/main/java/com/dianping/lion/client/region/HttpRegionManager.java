/*
 * Fetches the region configuration over HTTP from path /regionConfig on the host named by system
 * property lion.region.url, with a built-in default host. The JSON body is read as an HttpResult,
 * and its string payload is returned.
 */
package com.dianping.lion.client.region;

import com.dianping.lion.client.util.JsonUtils;
import com.dianping.lion.client.util.http.HttpClient;
import com.dianping.lion.client.util.http.HttpRequest;
import com.dianping.lion.client.util.http.HttpResponse;
import com.dianping.lion.client.util.http.HttpResult;
import com.fasterxml.jackson.core.type.TypeReference;

public class HttpRegionManager extends AbstractRegionManager {

    @Override
    protected String loadRegionConfig() throws Exception {
        String httpServer = System.getProperty("lion.region.url", "http://lion.config.example");
        HttpRequest request = HttpRequest.builder()
                .host(httpServer)
                .path("/regionConfig")
                .build();
        HttpResponse response = HttpClient.execute(request);
        // A non-OK HTTP response throws with the raw body as its message, and an OK response whose
        // result is unsuccessful throws with the result's message.
        if (response.isOK()) {
            HttpResult<String> result = JsonUtils.fromJson(response.getEntity(), new TypeReference<HttpResult<String>>(){});
            if (result.isSuccess()) {
                return result.getResult();
            } else {
                throw new RuntimeException(result.getMessage());
            }
        } else {
            throw new RuntimeException(response.getEntity());
        }
    }
}
