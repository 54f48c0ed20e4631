package com.sankuai.meituan.shangou.open.sdk.constants;

/**
 * Failures of a call to the OAuth API itself (as opposed to a status inside its answer).
 */
public enum OAuthErrorEnum {

    /**
     * The platform answered with a 5xx status.
     */
    SERVER_ERROR(500, "OAuth服务端错误"),

    /**
     * Any other failure, e.g. an empty answer.
     */
    ELSE_ERROR(999, "OAuth服务返回为空或无法识别");

    private final int code;

    private final String msg;

    /**
     * ApiOAuthException copies code into its own field and passes msg on as the exception message.
     */
    OAuthErrorEnum(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
