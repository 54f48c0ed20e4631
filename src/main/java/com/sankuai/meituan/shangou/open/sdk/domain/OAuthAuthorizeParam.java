/*
 * Bean for the authorize answer; field and accessor names keep the answer's underscored keys.
 * status is an Integer, so when the answer omits it the value is null and must be checked before
 * being compared with an int status.
 */
package com.sankuai.meituan.shangou.open.sdk.domain;

/**
 * Answer of /api/v1/oauth/authorize.
 */
public class OAuthAuthorizeParam {

    private Integer status;

    private String message;

    private String access_token;

    private String refresh_token;

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }
}
