/*
 * Holds one store code for a POST that resets that store's test latitude and longitude.
 */
package com.sankuai.meituan.shangou.open.sdk.request;

import com.sankuai.meituan.shangou.open.sdk.domain.SystemParam;

/**
 * 重置门店测试经纬度
 *
 */

public class EcommercePoiTestPositionResetRequest extends SgOpenRequest {
  /**
   * 门店AppPoiCode
   */
  private String app_poi_code;

  public EcommercePoiTestPositionResetRequest(SystemParam systemParam) {
    super("/api/v1/ecommerce/poi/test/position/reset", "POST", systemParam);

  }

  /**
   * Takes a single code; unlike the audit list request, there is no multi-store field.
   */
  public void setApp_poi_code(String app_poi_code) {
    this.app_poi_code = app_poi_code;
  }

  public String getApp_poi_code() {
    return this.app_poi_code;
  }

}
