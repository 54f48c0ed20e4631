package com.dianping.lion.client.util.http;

/**
 * Status and body (as text) of an answer received by {@link HttpClient}.
 */
public class HttpResponse {

    private final int statusCode;
    private final String entity;

    public HttpResponse(int statusCode, String entity) {
        this.statusCode = statusCode;
        this.entity = entity;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * True for status 200.
     */
    public boolean isOK() {
        return statusCode == 200;
    }

    /**
     * The body, null when the answer had none.
     */
    public String getEntity() {
        return entity;
    }

    @Override
    public String toString() {
        return "HttpResponse[status=" + statusCode + ",entity=" + entity + "]";
    }

}
