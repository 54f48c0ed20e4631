/*
 * Holds the store, the activity ID and comma-separated product codes for a POST that removes
 * products from a repeat-customer activity.
 */
package com.sankuai.meituan.shangou.open.sdk.request;

import com.sankuai.meituan.shangou.open.sdk.domain.SystemParam;

/**
 * 删除回头客商品
 *
 */

public class ActMarkupRepurchaseDeleteRequest extends SgOpenRequest {
  /**
   * 门店编码
   */
  private String app_poi_code;
  /**
   * 活动ID
   */
  private String act_id;
  /**
   * 商品ID 最多500，以逗号分隔
   */
  private String app_food_codes;

  public ActMarkupRepurchaseDeleteRequest(SystemParam systemParam) {
    // Declared with POST, matching the other activity delete requests except
    // ActNthDiscountDeleteRequest.
    super("/api/v1/act/markup/repurchase/delete", "POST", systemParam);

  }

  public void setApp_poi_code(String app_poi_code) {
    this.app_poi_code = app_poi_code;
  }

  public String getApp_poi_code() {
    return this.app_poi_code;
  }

  public void setAct_id(String act_id) {
    this.act_id = act_id;
  }

  public String getAct_id() {
    return this.act_id;
  }

  /**
   * Up to 500 codes go in one comma-separated string, e.g. "a1,a2,a3"; this class does not count
   * or split them.
   */
  public void setApp_food_codes(String app_food_codes) {
    this.app_food_codes = app_food_codes;
  }

  public String getApp_food_codes() {
    return this.app_food_codes;
  }

}
