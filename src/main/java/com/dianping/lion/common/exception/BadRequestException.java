/*
 * Signals an invalid-parameter error and tags it with HTTP status 400.
 */
package com.dianping.lion.common.exception;

/**
 * @Description: 参数错误异常
 */
public class BadRequestException extends HttpException {
    public BadRequestException(String message) {
        super(message);
        setHttpStatus(400);
    }
}
