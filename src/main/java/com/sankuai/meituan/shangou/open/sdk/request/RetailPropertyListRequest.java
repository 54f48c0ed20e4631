/*
 * Request bean for the GET endpoint /api/v1/retail/property/list, holding a store code and an item
 * code. The constructor passes path, method and systemParam to SgOpenRequest. The setters store
 * values unchanged, and unset fields stay null.
 */
package com.sankuai.meituan.shangou.open.sdk.request;

import com.sankuai.meituan.shangou.open.sdk.domain.SystemParam;

/**
* Retail API interface request
*/
public class RetailPropertyListRequest extends SgOpenRequest {
    private String app_poi_code;
    private String app_food_code;

    public RetailPropertyListRequest(SystemParam systemParam) {
        super("/api/v1/retail/property/list", "GET", systemParam);
    }

    public void setApp_poi_code(String app_poi_code) {
        this.app_poi_code = app_poi_code;
    }

    public String getApp_poi_code() {
        return app_poi_code;
    }

    public void setApp_food_code(String app_food_code) {
        this.app_food_code = app_food_code;
    }

    public String getApp_food_code() {
        return app_food_code;
    }
}
