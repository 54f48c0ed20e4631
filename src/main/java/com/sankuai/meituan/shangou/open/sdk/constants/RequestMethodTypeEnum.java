/*
 * The two HTTP methods the SDK sends; requests compare their method with these codes
 * case-insensitively.
 */
package com.sankuai.meituan.shangou.open.sdk.constants;

public enum RequestMethodTypeEnum {

    GET("GET"),

    POST("POST");

    private final String code;

    RequestMethodTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
