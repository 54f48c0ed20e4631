/*
 * Holds the store code, status, product codes, search mode and paging values for a GET query of
 * promoted items.
 */
package com.sankuai.meituan.shangou.open.sdk.request;

import com.sankuai.meituan.shangou.open.sdk.domain.SystemParam;

/**
 * 获取爆品
 *
 */

public class ActAllGetByAppFoodCodesRequest extends SgOpenRequest {
  /**
   * 门店编码
   */
  private String app_poi_code;
  /**
   * 爆品状态 1：生效 2：失效
   */
  private Integer status;
  /**
   * APP置码  bypoi：最多20个  byfood：最多500
   */
  private String app_food_codes;
  /**
   * 搜索方式 bypoi ：门店搜索  byfood：商品搜索
   */
  private Integer query_type;
  /**
   * 页码
   */
  private Integer page_num;
  /**
   * 每页条数
   */
  private Integer page_size;

  public ActAllGetByAppFoodCodesRequest(SystemParam systemParam) {
    // Passes the endpoint path, the HTTP method and the caller's system parameters to
    // SgOpenRequest; the query fields are filled in afterwards through the setters.
    super("/api/v1/act/all/get/byAppFoodCodes", "GET", systemParam);

  }

  public void setApp_poi_code(String app_poi_code) {
    this.app_poi_code = app_poi_code;
  }

  public String getApp_poi_code() {
    return this.app_poi_code;
  }

  /**
   * Any Integer is accepted; the field note gives meaning only to 1 and 2, and nothing here
   * rejects other values.
   */
  public void setStatus(Integer status) {
    this.status = status;
  }

  public Integer getStatus() {
    return this.status;
  }

  /**
   * The codes are stored as one string exactly as given; the limit of 20 or 500 that depends on
   * query_type is not checked here.
   */
  public void setApp_food_codes(String app_food_codes) {
    this.app_food_codes = app_food_codes;
  }

  public String getApp_food_codes() {
    return this.app_food_codes;
  }

  public void setQuery_type(Integer query_type) {
    this.query_type = query_type;
  }

  public Integer getQuery_type() {
    return this.query_type;
  }

  /**
   * Page number and size are stored unchecked, so zero, negative or null values pass through
   * unchanged.
   */
  public void setPage_num(Integer page_num) {
    this.page_num = page_num;
  }

  public Integer getPage_num() {
    return this.page_num;
  }

  public void setPage_size(Integer page_size) {
    this.page_size = page_size;
  }

  public Integer getPage_size() {
    return this.page_size;
  }

}
