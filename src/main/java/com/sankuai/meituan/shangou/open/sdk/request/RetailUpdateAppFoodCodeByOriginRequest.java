/*
 * Request bean for the POST endpoint /api/v1/retail/updateAppFoodCodeByOrigin. It pairs an item
 * code and a sku_id with their _origin counterparts under one store code. The constructor passes
 * path, method and systemParam to SgOpenRequest, and the setters store values unchanged.
 */
package com.sankuai.meituan.shangou.open.sdk.request;

import com.sankuai.meituan.shangou.open.sdk.domain.SystemParam;

/**
* Retail API interface request
*/
public class RetailUpdateAppFoodCodeByOriginRequest extends SgOpenRequest {
    /**
     * Each _origin field sits beside a field of the same base name. The class keeps the two
     * independent and never compares them, so equal or null values pass through untouched.
     */
    private String app_food_code_origin;
    private String app_poi_code;
    private String app_food_code;
    private String sku_id_origin;
    private String sku_id;

    public RetailUpdateAppFoodCodeByOriginRequest(SystemParam systemParam) {
        super("/api/v1/retail/updateAppFoodCodeByOrigin", "POST", systemParam);
    }

    public void setApp_food_code_origin(String app_food_code_origin) {
        this.app_food_code_origin = app_food_code_origin;
    }

    public String getApp_food_code_origin() {
        return app_food_code_origin;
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

    public void setSku_id_origin(String sku_id_origin) {
        this.sku_id_origin = sku_id_origin;
    }

    public String getSku_id_origin() {
        return sku_id_origin;
    }

    public void setSku_id(String sku_id) {
        this.sku_id = sku_id;
    }

    public String getSku_id() {
        return sku_id;
    }
}
