/*
 * Holds an order ID, a numeric reason code and its text for a GET that cancels a delivery.
 */
package com.sankuai.meituan.shangou.open.sdk.request;

import com.sankuai.meituan.shangou.open.sdk.domain.SystemParam;

/**
 * API商家发起配送取消操作
 *
 */

public class OrderLogisticsCancelRequest extends SgOpenRequest {
  /**
   * 美团外卖ID
   */
  private String order_id;
  /**
   * 原因码
   */
  private Integer reason;
  /**
   * 原因描述
   */
  private String argument;

  public OrderLogisticsCancelRequest(SystemParam systemParam) {
    super("/api/v1/order/logistics/cancel", "GET", systemParam);

  }

  public void setOrder_id(String order_id) {
    this.order_id = order_id;
  }

  public String getOrder_id() {
    return this.order_id;
  }

  /**
   * Here reason is the Integer code and argument is the text, the reverse of how
   * OrderCancelRequest uses the name reason.
   */
  public void setReason(Integer reason) {
    this.reason = reason;
  }

  public Integer getReason() {
    return this.reason;
  }

  public void setArgument(String argument) {
    this.argument = argument;
  }

  public String getArgument() {
    return this.argument;
  }

}
