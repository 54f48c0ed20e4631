/*
 * Request bean for the POST endpoint /api/v1/retail/sku/save, holding a store code, an item code
 * and two sku payloads as Strings. The constructor passes path, method and systemParam to
 * SgOpenRequest.
 */
package com.sankuai.meituan.shangou.open.sdk.request;

import com.sankuai.meituan.shangou.open.sdk.domain.SystemParam;

/**
* Retail API interface request
*/
public class RetailSkuSaveRequest extends SgOpenRequest {
    private String app_poi_code;
    private String app_food_code;
    /**
     * standard_sku and unstandard_skus are plain Strings, so any structured sku data must already
     * be serialized by the caller. This class does not check which of the two is set, or whether
     * both are.
     */
    private String standard_sku;
    private String unstandard_skus;

    public RetailSkuSaveRequest(SystemParam systemParam) {
        super("/api/v1/retail/sku/save", "POST", systemParam);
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

    public void setStandard_sku(String standard_sku) {
        this.standard_sku = standard_sku;
    }

    public String getStandard_sku() {
        return standard_sku;
    }

    public void setUnstandard_skus(String unstandard_skus) {
        this.unstandard_skus = unstandard_skus;
    }

    public String getUnstandard_skus() {
        return unstandard_skus;
    }
}
