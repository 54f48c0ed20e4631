/*
 * Request bean for the GET endpoint /api/v1/retail/sku/delete, holding a store code, an item code,
 * a sku_id and an is_delete_retail_cat value. The constructor passes path, method and systemParam
 * to SgOpenRequest, and the setters store values unchanged.
 */
package com.sankuai.meituan.shangou.open.sdk.request;

import com.sankuai.meituan.shangou.open.sdk.domain.SystemParam;

/**
* Retail API interface request
*/
public class RetailSkuDeleteRequest extends SgOpenRequest {
    private String app_poi_code;
    private String app_food_code;
    private String sku_id;
    /**
     * Integer, so null means unset, and any number the caller gives is kept as is.
     */
    private Integer is_delete_retail_cat;

    public RetailSkuDeleteRequest(SystemParam systemParam) {
        super("/api/v1/retail/sku/delete", "GET", systemParam);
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

    public void setSku_id(String sku_id) {
        this.sku_id = sku_id;
    }

    public String getSku_id() {
        return sku_id;
    }

    public void setIs_delete_retail_cat(Integer is_delete_retail_cat) {
        this.is_delete_retail_cat = is_delete_retail_cat;
    }

    public Integer getIs_delete_retail_cat() {
        return is_delete_retail_cat;
    }
}
