package com.dianping.lion.client.http.domain;

/**
 * Body of a poll answer: {"success":true,"message":null,"result":[...]}. On failure success is
 * false and message tells why.
 */
public class PollResult<T> {

    private boolean success;
    private String message;
    private T result;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }

}
