/*
 * Request bean for the POST endpoint /api/v1/retail/updateAppFoodCodeByNameAndSpec. It holds seven
 * String fields: a store code, a name, a category code and a category name, an item code, a sku_id
 * and a spec. The constructor passes path, method and systemParam to SgOpenRequest. The setters
 * store each value unchanged, and unset fields stay null.
 */
package com.sankuai.meituan.shangou.open.sdk.request;

import com.sankuai.meituan.shangou.open.sdk.domain.SystemParam;

/**
* Retail API interface request
*/
public class RetailUpdateAppFoodCodeByNameAndSpecRequest extends SgOpenRequest {
    private String app_poi_code;
    private String name;
    /**
     * category_code and category_name sit side by side. Nothing here requires one of them, forbids
     * both or checks that they agree.
     */
    private String category_code;
    private String category_name;
    private String app_food_code;
    private String sku_id;
    private String spec;

    public RetailUpdateAppFoodCodeByNameAndSpecRequest(SystemParam systemParam) {
        super("/api/v1/retail/updateAppFoodCodeByNameAndSpec", "POST", systemParam);
    }

    public void setApp_poi_code(String app_poi_code) {
        this.app_poi_code = app_poi_code;
    }

    public String getApp_poi_code() {
        return app_poi_code;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setCategory_code(String category_code) {
        this.category_code = category_code;
    }

    public String getCategory_code() {
        return category_code;
    }

    public void setCategory_name(String category_name) {
        this.category_name = category_name;
    }

    public String getCategory_name() {
        return category_name;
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

    public void setSpec(String spec) {
        this.spec = spec;
    }

    public String getSpec() {
        return spec;
    }
}
