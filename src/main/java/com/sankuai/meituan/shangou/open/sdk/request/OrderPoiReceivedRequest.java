/*
 * Holds one order ID for a GET with which the merchant accepts the order.
 */
package com.sankuai.meituan.shangou.open.sdk.request;

import com.sankuai.meituan.shangou.open.sdk.domain.SystemParam;

/**
 * 商家操作接单
 *
 */

public class OrderPoiReceivedRequest extends SgOpenRequest {
  /**
   * 订单ID
   */
  private String order_id;

  public OrderPoiReceivedRequest(SystemParam systemParam) {
    super("/api/v1/order/poi_received", "GET", systemParam);

  }

  public void setOrder_id(String order_id) {
    this.order_id = order_id;
  }

  public String getOrder_id() {
    return this.order_id;
  }

}
