/*
 * Request bean for the GET endpoint /api/v1/retail/recommend/tag, holding upc_code and name. Both
 * are plain Strings with no check on format or presence. The constructor passes path, method and
 * systemParam to SgOpenRequest.
 */
package com.sankuai.meituan.shangou.open.sdk.request;

import com.sankuai.meituan.shangou.open.sdk.domain.SystemParam;

/**
* Retail API interface request
*/
public class RetailRecommendTagRequest extends SgOpenRequest {
    private String upc_code;
    private String name;

    public RetailRecommendTagRequest(SystemParam systemParam) {
        super("/api/v1/retail/recommend/tag", "GET", systemParam);
    }

    public void setUpc_code(String upc_code) {
        this.upc_code = upc_code;
    }

    public String getUpc_code() {
        return upc_code;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
