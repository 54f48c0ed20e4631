/*
 * Request bean for the GET endpoint /api/v1/order/zhongbao/dispatch, holding an order id, a
 * shipping fee and a tip amount. The constructor passes path, method and systemParam to
 * SgOpenRequest, and each setter stores its value unchanged.
 */
package com.sankuai.meituan.shangou.open.sdk.request;

import com.sankuai.meituan.shangou.open.sdk.domain.SystemParam;

/**
* Order apis request
*/
public class OrderZhongbaoDispatchRequest extends SgOpenRequest {
    private String order_id;
    /**
     * The amounts are boxed Double, so null means never set; nothing here rounds them or checks
     * their range.
     */
    private Double shipping_fee;
    private Double tip_amount;

    public OrderZhongbaoDispatchRequest(SystemParam systemParam) {
        super("/api/v1/order/zhongbao/dispatch", "GET", systemParam);
    }

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    public String getOrder_id() {
        return order_id;
    }

    public void setShipping_fee(Double shipping_fee) {
        this.shipping_fee = shipping_fee;
    }

    public Double getShipping_fee() {
        return shipping_fee;
    }

    public void setTip_amount(Double tip_amount) {
        this.tip_amount = tip_amount;
    }

    public Double getTip_amount() {
        return tip_amount;
    }
}
