/*
 * Turns an HttpRequest into an Apache request and sends it through one static client shared by
 * every caller in the JVM. toApacheRequest appends the request's params to its URL as the query,
 * attaches an optional JSON body and sets per-request timeouts. execute then reads the whole body
 * as UTF-8 text and closes the response before returning.
 */
package com.dianping.lion.client.util.http;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Sends {@link HttpRequest}s through one shared, pooled Apache HttpClient. Any status is returned
 * as an {@link HttpResponse}; only transport failures (connect, timeout, bad URL) throw.
 */
public class HttpClient {

    /**
     * Built once at class load and never closed: at most 50 connections in all and 10 per host and
     * port, so an eleventh parallel call to one route waits for a free connection.
     */
    private static final CloseableHttpClient client = HttpClients.custom()
            .setMaxConnTotal(50)
            .setMaxConnPerRoute(10)
            .build();

    public static HttpResponse execute(HttpRequest request) throws IOException {
        HttpUriRequest method = toApacheRequest(request);
        CloseableHttpResponse response = client.execute(method);
        try {
            // Reading the entity fully lets the pooled connection be reused; an answer without an
            // entity gives a null body, not an empty string.
            String entity = response.getEntity() == null ? null
                    : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            return new HttpResponse(response.getStatusLine().getStatusCode(), entity);
        } finally {
            response.close();
        }
    }

    private static HttpUriRequest toApacheRequest(HttpRequest request) throws IOException {
        URIBuilder uri;
        try {
            // A syntax error in the URL or the query built below is rethrown as IOException, like
            // a transport failure.
            uri = new URIBuilder(request.getUrl());
        } catch (URISyntaxException e) {
            throw new IOException("bad url: " + request.getUrl(), e);
        }
        for (Map.Entry<String, String> param : request.getParams().entrySet()) {
            uri.addParameter(param.getKey(), param.getValue());
        }
        RequestBuilder builder;
        try {
            builder = RequestBuilder.create(request.getMethod()).setUri(uri.build());
        } catch (URISyntaxException e) {
            throw new IOException("bad url: " + request.getUrl(), e);
        }
        if (request.getJsonEntity() != null) {
            builder.setEntity(new StringEntity(request.getJsonEntity(), ContentType.APPLICATION_JSON));
        }
        // The connect timeout also bounds the wait for a pooled connection; the read timeout is
        // the socket timeout while waiting for data.
        builder.setConfig(RequestConfig.custom()
                .setConnectTimeout(request.getConnectTimeout())
                .setConnectionRequestTimeout(request.getConnectTimeout())
                .setSocketTimeout(request.getReadTimeout())
                .build());
        return builder.build();
    }

}
