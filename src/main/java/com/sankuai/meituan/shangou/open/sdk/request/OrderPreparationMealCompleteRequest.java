/*
 * Holds one order ID for a GET that reports the goods as ready, usable with platform delivery.
 */
package com.sankuai.meituan.shangou.open.sdk.request;

import com.sankuai.meituan.shangou.open.sdk.domain.SystemParam;

/**
 * 商品操作备餐完毕,使用美团配送后可用
 *
 */

public class OrderPreparationMealCompleteRequest extends SgOpenRequest {
  /**
   * 订单ID
   */
  private String order_id;

  public OrderPreparationMealCompleteRequest(SystemParam systemParam) {
    super("/api/v1/order/preparationMealComplete", "GET", systemParam);

  }

  public void setOrder_id(String order_id) {
    this.order_id = order_id;
  }

  public String getOrder_id() {
    return this.order_id;
  }

}
