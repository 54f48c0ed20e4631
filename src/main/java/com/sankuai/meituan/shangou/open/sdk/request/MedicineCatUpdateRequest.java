/*
 * Holds positions, codes and names of a first-level and a second-level medicine category for one
 * store, sent by POST to update them. The second-level code is the parameter used when adding a
 * new subcategory.
 */
package com.sankuai.meituan.shangou.open.sdk.request;

import com.sankuai.meituan.shangou.open.sdk.domain.SystemParam;

/**
 * 修改药品二级类目
 *
 */

public class MedicineCatUpdateRequest extends SgOpenRequest {
  /**
   * 一级类目位置
   */
  private String sequence;
  /**
   * 代表门店的唯一标识，在第三方系统中定义，包含中文、数字、英文、符号等编码
   */
  private String app_poi_code;
  /**
   * 一级类目code
   */
  private String category_code;
  /**
   * 一级类目名称
   */
  private String category_name;
  /**
   * 二级类目位置
   */
  private String second_sequence;
  /**
   * 二级类目code，新增二级类别时的参数
   */
  private String second_category_code;
  /**
   * 二级类目名称
   */
  private String second_category_name;

  public MedicineCatUpdateRequest(SystemParam systemParam) {
    super("/api/v1/medicineCat/update", "POST", systemParam);

  }

  /**
   * Positions are stored as strings, so no numeric parsing or range check happens here.
   */
  public void setSequence(String sequence) {
    this.sequence = sequence;
  }

  public String getSequence() {
    return this.sequence;
  }

  public void setApp_poi_code(String app_poi_code) {
    this.app_poi_code = app_poi_code;
  }

  public String getApp_poi_code() {
    return this.app_poi_code;
  }

  /**
   * The first-level code and name have separate setters; nothing here keeps them consistent with
   * each other.
   */
  public void setCategory_code(String category_code) {
    this.category_code = category_code;
  }

  public String getCategory_code() {
    return this.category_code;
  }

  public void setCategory_name(String category_name) {
    this.category_name = category_name;
  }

  public String getCategory_name() {
    return this.category_name;
  }

  /**
   * The second-level position is likewise a string stored unchecked.
   */
  public void setSecond_sequence(String second_sequence) {
    this.second_sequence = second_sequence;
  }

  public String getSecond_sequence() {
    return this.second_sequence;
  }

  /**
   * Per the field note, this code is the parameter used when a new second-level category is added.
   */
  public void setSecond_category_code(String second_category_code) {
    this.second_category_code = second_category_code;
  }

  public String getSecond_category_code() {
    return this.second_category_code;
  }

  public void setSecond_category_name(String second_category_name) {
    this.second_category_name = second_category_name;
  }

  public String getSecond_category_name() {
    return this.second_category_name;
  }

}
