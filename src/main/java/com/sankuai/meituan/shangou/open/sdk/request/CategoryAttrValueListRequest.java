/*
 * Holds an attribute ID, a name keyword and paging values for a GET that lists the values of a
 * backend product attribute.
 */
package com.sankuai.meituan.shangou.open.sdk.request;

import com.sankuai.meituan.shangou.open.sdk.domain.SystemParam;

/**
 * 获取后台商品属性值列表
 *
 */

public class CategoryAttrValueListRequest extends SgOpenRequest {
  /**
   * 属性id
   */
  private Long attr_id;
  /**
   * 属性值名称
   */
  private String keyword;
  /**
   * 页码
   */
  private Integer page_num;
  /**
   * 每页的条数
   */
  private Integer page_size;

  public CategoryAttrValueListRequest(SystemParam systemParam) {
    super("/api/v1/gw/category/attr/value/list", "GET", systemParam);

  }

  /**
   * The attribute ID is a Long and is stored as given, null included.
   */
  public void setAttr_id(Long attr_id) {
    this.attr_id = attr_id;
  }

  public Long getAttr_id() {
    return this.attr_id;
  }

  /**
   * The keyword is stored unchanged; this class does not tell an empty string from null.
   */
  public void setKeyword(String keyword) {
    this.keyword = keyword;
  }

  public String getKeyword() {
    return this.keyword;
  }

  /**
   * Paging values are stored unchecked, so zero or negative numbers pass through.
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
