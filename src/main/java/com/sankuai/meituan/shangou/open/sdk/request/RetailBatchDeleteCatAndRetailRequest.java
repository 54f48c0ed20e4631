/*
 * Request bean for the POST endpoint /api/v1/retailCat/batchdelete/catandretail. It holds one
 * store code plus category names, secondary category names, category codes, secondary category
 * codes and item codes, each as a single String. The constructor passes path, method and
 * systemParam to SgOpenRequest, and the setters store values unchanged.
 */
package com.sankuai.meituan.shangou.open.sdk.request;

import com.sankuai.meituan.shangou.open.sdk.domain.SystemParam;

/**
* Retail category API and products
*/
public class RetailBatchDeleteCatAndRetailRequest extends SgOpenRequest {
    private String app_poi_code;
    /**
     * The plural-named fields are plain Strings, so any list must already be encoded by the
     * caller. This class neither splits nor validates them, and does not require any particular
     * one to be set; unset fields stay null.
     */
    private String category_names;
    private String secondary_category_names;
    private String category_codes;
    private String secondary_category_codes;
    private String app_food_codes;

    public RetailBatchDeleteCatAndRetailRequest(SystemParam systemParam) {
        super("/api/v1/retailCat/batchdelete/catandretail", "POST", systemParam);
    }

    public void setApp_poi_code(String app_poi_code) {
        this.app_poi_code = app_poi_code;
    }

    public String getApp_poi_code() {
        return app_poi_code;
    }

    public void setCategory_names(String category_names) {
        this.category_names = category_names;
    }

    public String getCategory_names() {
        return category_names;
    }

    public void setSecondary_category_names(String secondary_category_names) {
        this.secondary_category_names = secondary_category_names;
    }

    public String getSecondary_category_names() {
        return secondary_category_names;
    }

    public void setCategory_codes(String category_codes) {
        this.category_codes = category_codes;
    }

    public String getCategory_codes() {
        return category_codes;
    }

    public void setSecondary_category_codes(String secondary_category_codes) {
        this.secondary_category_codes = secondary_category_codes;
    }

    public String getSecondary_category_codes() {
        return secondary_category_codes;
    }

    public void setApp_food_codes(String app_food_codes) {
        this.app_food_codes = app_food_codes;
    }

    public String getApp_food_codes() {
        return app_food_codes;
    }
}
