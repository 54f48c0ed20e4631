package com.sankuai.meituan.shangou.open.sdk.constants;

/**
 * The "status" values of an OAuth answer that the SDK acts on.
 */
public enum OAuthResponseEnum {

    /**
     * Statuses other than these two have no constant of their own.
     */
    SUCCESS(0),

    /**
     * The refresh token is unknown to the platform (expired, already used or never issued).
     */
    REFRESH_TOKEN_ERROR(1001);

    /**
     * int, so that comparing with a boxed status unboxes it instead of comparing references.
     */
    private final int status;

    OAuthResponseEnum(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
