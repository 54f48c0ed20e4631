/*
 * Request bean for the POST endpoint /api/v1/poi/save. It wraps one PoiInfoDto that the caller
 * sets, and the constructor passes path, method and systemParam to SgOpenRequest.
 */
package com.sankuai.meituan.shangou.open.sdk.request;

import com.sankuai.meituan.shangou.open.sdk.domain.SystemParam;
import com.sankuai.meituan.shangou.open.sdk.dto.PoiInfoDto;

/**
* Poi interfaces request
*/
public class PoiSaveRequest extends SgOpenRequest {
    private PoiInfoDto poi;

    public PoiSaveRequest(SystemParam systemParam) {
        super("/api/v1/poi/save", "POST", systemParam);
    }

    public void setPoi(PoiInfoDto poi) {
        this.poi = poi;
    }

    public PoiInfoDto getPoi() {
        return poi;
    }
}
