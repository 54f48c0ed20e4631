/*
 * Holds one or more store codes for a GET that queries each store's onboarding review status.
 */
package com.sankuai.meituan.shangou.open.sdk.request;

import com.sankuai.meituan.shangou.open.sdk.domain.SystemParam;

/**
 * 查询门店入驻审核状态
 *
 */

public class EcommercePoiSettleAuditListRequest extends SgOpenRequest {
  /**
   * 门店编码,多个用","隔开
   */
  private String app_poi_codes;

  public EcommercePoiSettleAuditListRequest(SystemParam systemParam) {
    super("/api/v1/ecommerce/poi/settle/audit/list", "GET", systemParam);

  }

  /**
   * Several stores go in one comma-joined string such as "s1,s2"; a single code needs no comma.
   */
  public void setApp_poi_codes(String app_poi_codes) {
    this.app_poi_codes = app_poi_codes;
  }

  public String getApp_poi_codes() {
    return this.app_poi_codes;
  }

}
