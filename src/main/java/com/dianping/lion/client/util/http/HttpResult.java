package com.dianping.lion.client.util.http;

/**
 * JSON envelope of the server's plain answers (/metaConfig, /regionConfig):
 * {"success":true,"message":null,"result":...}. On failure success is false and message tells why.
 */
public class HttpResult<T> {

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
