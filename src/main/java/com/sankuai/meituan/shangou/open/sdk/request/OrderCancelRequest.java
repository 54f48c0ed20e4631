/*
 * Holds an order ID, a reason text and a numeric reason code for a GET that cancels an order.
 */
package com.sankuai.meituan.shangou.open.sdk.request;

import com.sankuai.meituan.shangou.open.sdk.domain.SystemParam;

/**
 * 取消订单操作
 *
 */

public class OrderCancelRequest extends SgOpenRequest {
  /**
   * 美团订单ID
   */
  private String order_id;
  /**
   * 取消订单原因
   */
  private String reason;
  /**
   * 取消订单原因码
   */
  private Integer reason_code;

  public OrderCancelRequest(SystemParam systemParam) {
    super("/api/v1/order/cancel", "GET", systemParam);

  }

  public void setOrder_id(String order_id) {
    this.order_id = order_id;
  }

  public String getOrder_id() {
    return this.order_id;
  }

  /**
   * The reason text and the reason code have separate setters; nothing here ties one to the other.
   */
  public void setReason(String reason) {
    this.reason = reason;
  }

  public String getReason() {
    return this.reason;
  }

  /**
   * Any Integer is stored, null included; valid codes are not checked here.
   */
  public void setReason_code(Integer reason_code) {
    this.reason_code = reason_code;
  }

  public Integer getReason_code() {
    return this.reason_code;
  }

}
