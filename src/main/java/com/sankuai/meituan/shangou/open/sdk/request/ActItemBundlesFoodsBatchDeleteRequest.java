/*
 * Holds the store, a numeric activity ID and a JSON-array string of product codes for a POST that
 * deletes single items from a bundle activity.
 */
package com.sankuai.meituan.shangou.open.sdk.request;

import com.sankuai.meituan.shangou.open.sdk.domain.SystemParam;

/**
 * 打包商品   删除单品   (目前只支持删除单人套餐里的非主商品，其他商品组合方式暂不支持)
 *
 */

public class ActItemBundlesFoodsBatchDeleteRequest extends SgOpenRequest {
  /**
   * 门店编码
   */
  private String app_poi_code;
  /**
   * 活动ID
   */
  private Long act_id;
  /**
   * 要删除的商品APP置码；格式如下：  ["test01","test02"]
   */
  private String app_food_codes;

  public ActItemBundlesFoodsBatchDeleteRequest(SystemParam systemParam) {
    super("/api/v1/act/item/bundles/foods/batchdelete", "POST", systemParam);

  }

  public void setApp_poi_code(String app_poi_code) {
    this.app_poi_code = app_poi_code;
  }

  public String getApp_poi_code() {
    return this.app_poi_code;
  }

  /**
   * The activity ID is a Long, and null is accepted and stored.
   */
  public void setAct_id(Long act_id) {
    this.act_id = act_id;
  }

  public Long getAct_id() {
    return this.act_id;
  }

  /**
   * Expects a JSON array literal such as ["test01","test02"] rather than a comma list; the string
   * is stored without parsing, so a malformed array is not caught here.
   */
  public void setApp_food_codes(String app_food_codes) {
    this.app_food_codes = app_food_codes;
  }

  public String getApp_food_codes() {
    return this.app_food_codes;
  }

}
