/*
 * Holds an order ID, courier details, a provider code, a delivery status and coordinates for a
 * POST that reports delivery progress back to the platform.
 */
package com.sankuai.meituan.shangou.open.sdk.request;

import com.sankuai.meituan.shangou.open.sdk.domain.SystemParam;

/**
 * 回传物流状态
 *
 */

public class EcommerceOrderLogisticsSyncRequest extends SgOpenRequest {
  /**
   * 美团外卖订单id
   */
  private String order_id;
  /**
   * 当前配送员姓名，如果取不到，传递空
   */
  private String courier_name;
  /**
   * 当前配送员电话
   */
  private String courier_phone;
  /**
   * 第三方配送商户id(当前美团配送传101001)
   */
  private String logistics_provider_code;
  /**
   * 配送状态( 配送员接单：0 配送员到店：1 配送员取货/配送中：2 配送员配送完成：4 配送员拒单：99 )
   */
  private Integer logistics_status;
  /**
   * 配送员当前经纬度纬度(仅美团配送提供)
   */
  private String latitude;
  /**
   * 配送员当前经纬度经度(仅美团配送提供)
   */
  private String longitude;

  public EcommerceOrderLogisticsSyncRequest(SystemParam systemParam) {
    // Declared with POST, unlike the order action requests in this set, which use GET.
    super("/api/v1/ecommerce/order/logistics/sync", "POST", systemParam);

  }

  public void setOrder_id(String order_id) {
    this.order_id = order_id;
  }

  public String getOrder_id() {
    return this.order_id;
  }

  /**
   * The field note asks for an empty value when the courier name is unknown; the setter stores
   * whatever arrives, null included.
   */
  public void setCourier_name(String courier_name) {
    this.courier_name = courier_name;
  }

  public String getCourier_name() {
    return this.courier_name;
  }

  public void setCourier_phone(String courier_phone) {
    this.courier_phone = courier_phone;
  }

  public String getCourier_phone() {
    return this.courier_phone;
  }

  /**
   * The provider code is a String, e.g. "101001" for the provider named in the field note; it is
   * not checked against any list.
   */
  public void setLogistics_provider_code(String logistics_provider_code) {
    this.logistics_provider_code = logistics_provider_code;
  }

  public String getLogistics_provider_code() {
    return this.logistics_provider_code;
  }

  /**
   * Per the field note, 0 means accepted, 1 at the store, 2 picked up or in transit, 4 delivered
   * and 99 rejected; 3 is not listed, and no value is checked here.
   */
  public void setLogistics_status(Integer logistics_status) {
    this.logistics_status = logistics_status;
  }

  public Integer getLogistics_status() {
    return this.logistics_status;
  }

  /**
   * Latitude and longitude are strings with separate setters, so no numeric range check happens
   * and either can be set without the other.
   */
  public void setLatitude(String latitude) {
    this.latitude = latitude;
  }

  public String getLatitude() {
    return this.latitude;
  }

  public void setLongitude(String longitude) {
    this.longitude = longitude;
  }

  public String getLongitude() {
    return this.longitude;
  }

}
