/*
 * Holds one order ID for a GET that looks up that order's status.
 */
package com.sankuai.meituan.shangou.open.sdk.request;

import com.sankuai.meituan.shangou.open.sdk.domain.SystemParam;

/**
 * 根据订单ID查询接口
 *
 */

public class OrderViewStatusRequest extends SgOpenRequest {
  /**
   * 订单ID
   */
  private String order_id;

  public OrderViewStatusRequest(SystemParam systemParam) {
    super("/api/v1/order/viewstatus", "GET", systemParam);

  }

  public void setOrder_id(String order_id) {
    this.order_id = order_id;
  }

  public String getOrder_id() {
    return this.order_id;
  }

}
