/*
 * Holds one order ID for a GET that confirms the order.
 */
package com.sankuai.meituan.shangou.open.sdk.request;

import com.sankuai.meituan.shangou.open.sdk.domain.SystemParam;

/**
 * 确认订单
 *
 */

public class OrderConfirmRequest extends SgOpenRequest {
  /**
   * 订单ID
   */
  private String order_id;

  public OrderConfirmRequest(SystemParam systemParam) {
    // Passes only the path, GET and the system parameters to the superclass.
    super("/api/v1/order/confirm", "GET", systemParam);

  }

  public void setOrder_id(String order_id) {
    this.order_id = order_id;
  }

  public String getOrder_id() {
    return this.order_id;
  }

}
