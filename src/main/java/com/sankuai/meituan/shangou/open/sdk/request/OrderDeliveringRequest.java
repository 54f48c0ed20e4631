/*
 * Holds one order ID for a GET that marks the order as in delivery, usable with platform delivery.
 */
package com.sankuai.meituan.shangou.open.sdk.request;

import com.sankuai.meituan.shangou.open.sdk.domain.SystemParam;

/**
 * 商家操作配送中,使用美团配送后可用
 *
 */

public class OrderDeliveringRequest extends SgOpenRequest {
  /**
   * 订单ID
   */
  private String order_id;

  public OrderDeliveringRequest(SystemParam systemParam) {
    super("/api/v1/order/delivering", "GET", systemParam);

  }

  public void setOrder_id(String order_id) {
    this.order_id = order_id;
  }

  public String getOrder_id() {
    return this.order_id;
  }

}
