/*
 * Request bean for the GET endpoint /api/v1/retail/audit/status, holding store and item codes, an
 * audit status value and paging values. The constructor passes path, method and systemParam to
 * SgOpenRequest, and every field starts null until its setter is called.
 */
package com.sankuai.meituan.shangou.open.sdk.request;

import com.sankuai.meituan.shangou.open.sdk.domain.SystemParam;

/**
* Retail API interface request
*/
public class RetailAuditStatusRequest extends SgOpenRequest {
    private String app_poi_code;
    private String app_food_code;
    /**
     * Integer rather than int, so an unset status stays null instead of defaulting to 0.
     */
    private Integer audit_status;
    /**
     * Paging values are stored as given; nothing here checks that they are positive.
     */
    private Integer page_num;
    private Integer page_size;

    public RetailAuditStatusRequest(SystemParam systemParam) {
        super("/api/v1/retail/audit/status", "GET", systemParam);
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

    public void setAudit_status(Integer audit_status) {
        this.audit_status = audit_status;
    }

    public Integer getAudit_status() {
        return audit_status;
    }

    public void setPage_num(Integer page_num) {
        this.page_num = page_num;
    }

    public Integer getPage_num() {
        return page_num;
    }

    public void setPage_size(Integer page_size) {
        this.page_size = page_size;
    }

    public Integer getPage_size() {
        return page_size;
    }
}
