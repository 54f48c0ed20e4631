/*
 * Request bean for the GET endpoint /api/v1/retail/getSpTagIds whose only field is app_poi_code.
 * The constructor passes path, method and systemParam to SgOpenRequest.
 */
package com.sankuai.meituan.shangou.open.sdk.request;

import com.sankuai.meituan.shangou.open.sdk.domain.SystemParam;

/**
* Retail API interface request
*/
public class RetailGetSpTagIdsRequest extends SgOpenRequest {
    private String app_poi_code;

    public RetailGetSpTagIdsRequest(SystemParam systemParam) {
        super("/api/v1/retail/getSpTagIds", "GET", systemParam);
    }

    public void setApp_poi_code(String app_poi_code) {
        this.app_poi_code = app_poi_code;
    }

    public String getApp_poi_code() {
        return app_poi_code;
    }
}
