/*
 * Holds the store, the product codes and the activity ID for a POST that removes products from a
 * full-discount activity.
 */
package com.sankuai.meituan.shangou.open.sdk.request;

import com.sankuai.meituan.shangou.open.sdk.domain.SystemParam;

/**
 * 删除满折商品
 *
 */

public class ActFullDiscountFoodsDeleteRequest extends SgOpenRequest {
  /**
   * 门店编码
   */
  private String app_poi_code;
  /**
   * 商品APP置码 (多个以逗号分隔)
   */
  private String app_food_codes;
  /**
   * 活动ID
   */
  private String act_id;

  public ActFullDiscountFoodsDeleteRequest(SystemParam systemParam) {
    // Declared with POST, unlike the GET queries in this package.
    super("/api/v1/act/full/discount/foods/delete", "POST", systemParam);

  }

  public void setApp_poi_code(String app_poi_code) {
    this.app_poi_code = app_poi_code;
  }

  public String getApp_poi_code() {
    return this.app_poi_code;
  }

  /**
   * Several codes go in one comma-separated string such as "a1,a2"; the setter does no splitting
   * or trimming.
   */
  public void setApp_food_codes(String app_food_codes) {
    this.app_food_codes = app_food_codes;
  }

  public String getApp_food_codes() {
    return this.app_food_codes;
  }

  /**
   * The activity ID is a String here, while ActItemBundlesFoodsBatchDeleteRequest uses a Long for
   * the same name.
   */
  public void setAct_id(String act_id) {
    this.act_id = act_id;
  }

  public String getAct_id() {
    return this.act_id;
  }

}
