package com.sankuai.meituan.shangou.open.sdk.domain;

/**
 * The app's credentials: the app id is sent with every call, the secret only enters the sig.
 */
public class SystemParam {

    private final String appId;

    private final String appSecret;

    /**
     * Neither value is checked for null or blank here.
     */
    public SystemParam(String appId, String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }
}
