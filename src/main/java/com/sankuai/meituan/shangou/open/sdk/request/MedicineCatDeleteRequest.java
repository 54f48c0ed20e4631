/*
 * Names a store and a category code for a POST that deletes a medicine category.
 */
package com.sankuai.meituan.shangou.open.sdk.request;

import com.sankuai.meituan.shangou.open.sdk.domain.SystemParam;

/**
 * 删除药品类别
 *
 */

public class MedicineCatDeleteRequest extends SgOpenRequest {
  /**
   * 代表门店的唯一标识，在第三方系统中定义，包含中文、数字、英文、符号等编码
   */
  private String app_poi_code;
  /**
   * 分类代码
   */
  private String category_code;

  public MedicineCatDeleteRequest(SystemParam systemParam) {
    super("/api/v1/medicineCat/delete", "POST", systemParam);

  }

  /**
   * The store code is defined by the caller's own system and may mix Chinese, digits, letters and
   * symbols; it is stored unchanged.
   */
  public void setApp_poi_code(String app_poi_code) {
    this.app_poi_code = app_poi_code;
  }

  public String getApp_poi_code() {
    return this.app_poi_code;
  }

  /**
   * Only the code identifies the category; there is no name field, unlike
   * MedicineCatUpdateRequest.
   */
  public void setCategory_code(String category_code) {
    this.category_code = category_code;
  }

  public String getCategory_code() {
    return this.category_code;
  }

}
