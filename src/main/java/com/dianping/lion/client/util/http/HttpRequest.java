package com.dianping.lion.client.util.http;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One call for {@link HttpClient}: built with {@link #builder()}, e.g.
 * builder().host("127.0.0.1:8080").path("/metaConfig").param("env", "dev").build().
 */
public class HttpRequest {

    public static final String GET = "GET";
    public static final String POST = "POST";

    /**
     * Same limits as HttpUtils of this package.
     */
    public static final int DEFAULT_CONNECT_TIMEOUT = 3000;
    public static final int DEFAULT_READ_TIMEOUT = 3000;

    private final String url;
    private final String method;
    private final Map<String, String> params;
    private final String jsonEntity;
    private final int connectTimeout = DEFAULT_CONNECT_TIMEOUT;
    private final int readTimeout = DEFAULT_READ_TIMEOUT;

    private HttpRequest(String url, String method, Map<String, String> params, String jsonEntity) {
        this.url = url;
        this.method = method;
        this.params = params;
        this.jsonEntity = jsonEntity;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Scheme, host and path, without the query.
     */
    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    /**
     * Query parameters in the order they were added.
     */
    public Map<String, String> getParams() {
        return params;
    }

    public String getJsonEntity() {
        return jsonEntity;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    @Override
    public String toString() {
        return method + " " + url + (params.isEmpty() ? "" : " " + params);
    }

    public static class Builder {
        private String host;
        private String path = "";
        private String method = GET;
        private Map<String, String> params = new LinkedHashMap<String, String>();
        private String jsonEntity;

        private Builder() {
        }

        /**
         * "host[:port]" (http is assumed) or a URL with scheme such as "https://host".
         */
        public Builder host(String host) {
            this.host = host;
            return this;
        }

        public Builder path(String path) {
            this.path = path == null ? "" : path;
            return this;
        }

        /**
         * A null value leaves the parameter out.
         */
        public Builder param(String name, String value) {
            if (name != null && value != null) {
                params.put(name, value);
            }
            return this;
        }

        /**
         * GET (the default), POST, PUT or DELETE, in any case.
         */
        public Builder method(String method) {
            this.method = method == null ? GET : method.trim().toUpperCase();
            return this;
        }

        /**
         * Body sent as application/json (UTF-8).
         */
        public Builder jsonEntity(String jsonEntity) {
            this.jsonEntity = jsonEntity;
            return this;
        }

        /**
         * Throws IllegalArgumentException when the host is blank.
         */
        public HttpRequest build() {
            String h = host == null ? "" : host.trim();
            if (h.length() == 0) {
                throw new IllegalArgumentException("http host is empty");
            }
            if (!h.contains("://")) {
                h = "http://" + h;
            }
            while (h.endsWith("/")) {
                h = h.substring(0, h.length() - 1);
            }
            String p = path.length() == 0 || path.startsWith("/") ? path : "/" + path;
            return new HttpRequest(h + p, method, params, jsonEntity);
        }
    }

}
