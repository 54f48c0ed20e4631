/*
 * Request bean for the POST endpoint /api/v1/shipping/spec/save. It holds a store code, one
 * ShippingAreaWithFeeInfoExtendDto, and three markup pairs for distance, weight and time, each an
 * Integer execute type with a String of factors. The setters store each value unchanged, and unset
 * fields stay null.
 */
package com.sankuai.meituan.shangou.open.sdk.request;

import com.sankuai.meituan.shangou.open.sdk.domain.SystemParam;
import com.sankuai.meituan.shangou.open.sdk.dto.ShippingAreaWithFeeInfoExtendDto;

/**
* Delivery Fee API interface request
*/
public class ShippingSpecSaveRequest extends SgOpenRequest {
    private String app_poi_code;
    /**
     * Stored by reference, so edits the caller makes to the DTO after setting it are visible
     * through the getter.
     */
    private ShippingAreaWithFeeInfoExtendDto wmAppPoiSpAreaExtend;
    /**
     * Each execute type is an Integer, so null means unset rather than 0. Nothing here ties it to
     * its factors String or checks either value.
     */
    private Integer distance_markup_execute_type;
    /**
     * Factors are one String per dimension, so any list of steps must already be encoded by the
     * caller before the setter is used.
     */
    private String distance_markup_factors;
    private Integer weight_markup_execute_type;
    private String weight_markup_factors;
    private Integer time_markup_execute_type;
    private String time_markup_factors;

    /**
     * Sent as POST to /api/v1/shipping/spec/save, as ShippingSaveRequest is for its save.
     */
    public ShippingSpecSaveRequest(SystemParam systemParam) {
        // The path and method are fixed here, so every instance targets the same endpoint whatever
        // fields are set.
        super("/api/v1/shipping/spec/save", "POST", systemParam);
    }

    public void setApp_poi_code(String app_poi_code) {
        this.app_poi_code = app_poi_code;
    }

    public String getApp_poi_code() {
        return app_poi_code;
    }

    public void setWmAppPoiSpAreaExtend(ShippingAreaWithFeeInfoExtendDto wmAppPoiSpAreaExtend) {
        this.wmAppPoiSpAreaExtend = wmAppPoiSpAreaExtend;
    }

    public ShippingAreaWithFeeInfoExtendDto getWmAppPoiSpAreaExtend() {
        return wmAppPoiSpAreaExtend;
    }

    public void setDistance_markup_execute_type(Integer distance_markup_execute_type) {
        this.distance_markup_execute_type = distance_markup_execute_type;
    }

    public Integer getDistance_markup_execute_type() {
        return distance_markup_execute_type;
    }

    public void setDistance_markup_factors(String distance_markup_factors) {
        this.distance_markup_factors = distance_markup_factors;
    }

    public String getDistance_markup_factors() {
        return distance_markup_factors;
    }

    public void setWeight_markup_execute_type(Integer weight_markup_execute_type) {
        this.weight_markup_execute_type = weight_markup_execute_type;
    }

    public Integer getWeight_markup_execute_type() {
        return weight_markup_execute_type;
    }

    public void setWeight_markup_factors(String weight_markup_factors) {
        this.weight_markup_factors = weight_markup_factors;
    }

    public String getWeight_markup_factors() {
        return weight_markup_factors;
    }

    public void setTime_markup_execute_type(Integer time_markup_execute_type) {
        this.time_markup_execute_type = time_markup_execute_type;
    }

    public Integer getTime_markup_execute_type() {
        return time_markup_execute_type;
    }

    public void setTime_markup_factors(String time_markup_factors) {
        this.time_markup_factors = time_markup_factors;
    }

    public String getTime_markup_factors() {
        return time_markup_factors;
    }
}
