package com.sankuai.meituan.shangou.open.sdk.exception;

import com.sankuai.meituan.shangou.open.sdk.constants.OAuthErrorEnum;

/**
 * A call to the OAuth API failed; the code tells how (see OAuthErrorEnum).
 */
public class ApiOAuthException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The OAuthErrorEnum code, 500 or 999. The enum constant itself is not kept.
     */
    private final int code;

    public ApiOAuthException(OAuthErrorEnum error) {
        super(error.getMsg());
        this.code = error.getCode();
    }

    public int getCode() {
        return code;
    }
}
