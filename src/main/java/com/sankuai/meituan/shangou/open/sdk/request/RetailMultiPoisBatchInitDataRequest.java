/*
 * Request bean for the GET endpoint /api/v1/retail/multipois/batchinitdata with a single String
 * init_data. The value is stored exactly as the caller sets it, so any structure inside it is the
 * caller's to build.
 */
package com.sankuai.meituan.shangou.open.sdk.request;

import com.sankuai.meituan.shangou.open.sdk.domain.SystemParam;

/**
* Retail API interface request
*/
public class RetailMultiPoisBatchInitDataRequest extends SgOpenRequest {
    private String init_data;

    public RetailMultiPoisBatchInitDataRequest(SystemParam systemParam) {
        super("/api/v1/retail/multipois/batchinitdata", "GET", systemParam);
    }

    public void setInit_data(String init_data) {
        this.init_data = init_data;
    }

    public String getInit_data() {
        return init_data;
    }
}
