/*
 * Holds one order ID for a GET that pushes the order to the platform to request delivery.
 */
package com.sankuai.meituan.shangou.open.sdk.request;

import com.sankuai.meituan.shangou.open.sdk.domain.SystemParam;

/**
 * 推送订单到外卖平台发出配送需求
 *
 */

public class OrderLogisticsPushRequest extends SgOpenRequest {
  /**
   * 美团外卖订单ID
   */
  private String order_id;

  public OrderLogisticsPushRequest(SystemParam systemParam) {
    super("/api/v1/order/logistics/push", "GET", systemParam);

  }

  public void setOrder_id(String order_id) {
    this.order_id = order_id;
  }

  public String getOrder_id() {
    return this.order_id;
  }

}
