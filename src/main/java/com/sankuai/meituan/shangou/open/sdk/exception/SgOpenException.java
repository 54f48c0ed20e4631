/*
 * Checked exception for SDK-level failures, e.g. a null SystemParam or a failed platform call
 * wrapped with its cause.
 */
package com.sankuai.meituan.shangou.open.sdk.exception;

public class SgOpenException extends Exception {

    private static final long serialVersionUID = 1L;

    public SgOpenException(String message) {
        super(message);
    }

    public SgOpenException(Throwable cause) {
        super(cause);
    }

    public SgOpenException(String message, Throwable cause) {
        super(message, cause);
    }
}
