/*
 * Provides HTTP client helpers on three paths: fluent Apache Requests sent through one shared
 * pooled executor (the host/path get, post, put and delete overloads via createHttpRequest and
 * execute), HttpURLConnection calls (getContent and the url-based get and retryGet), and postJson,
 * which builds its own Apache client per call. Bodies are decoded from JSON through JsonUtils,
 * except when String is requested. Failures surface differently on each path: HttpException,
 * IOException, or a logged null. buildBaAuthHeaders produces signed Date and Authorization headers
 * for callers to pass as headers.
 */
package com.dianping.lion.common.util;

import com.dianping.lion.common.exception.HttpException;
import com.dianping.lion.common.exception.SerializationException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContextBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtils {
    protected static Logger logger = LoggerFactory.getLogger(HttpUtils.class);

    /**
     * Every path below treats only exactly 200 as success, so 201 or 204 replies count as
     * failures, including for put and delete.
     */
    public static final int SUCCESS_CODE = 200;
    /**
     * Both timeouts are in milliseconds and are used by the fluent requests and by the
     * HttpURLConnection path alike.
     */
    private static final int READ_TIMEOUT = 3000;
    private static final Integer CONNECT_TIMEOUT = 3000;
    private static final String ACCEPT_CHARSET = "Accept-Charset";
    private static final String DEFAULT_CHARSET = "UTF-8";
    public static final String HTTP_GET = "GET";
    public static final String HTTP_POST = "POST";
    public static final String HTTP_DELETE = "DELETE";
    public static final String HTTP_PUT = "PUT";

    /**
     * Shared by every overload that omits headers or params; it is a plain HashMap, so any entry
     * put into it would be sent with every later request.
     */
    protected static final Map<String, ?> EMPTY_MAP = new HashMap<>();

    /**
     * Built once when the class loads, so every request sent through execute shares one pooled
     * client.
     */
    private static final Executor SSL_HTTP_EXECUTOR = Executor.newInstance(sslHttpClient());

    public static <T> T get(String host, String path, Class<T> responseType, Map<String, ?> headers, Map<?, ?> params) {
        return execute(host, path, HTTP_GET, responseType, headers, params);
    }

    public static <T> T get(String host, String path, Class<T> responseType, Map<String, ?> headers) {
        return execute(host, path, HTTP_GET, responseType, headers, EMPTY_MAP);
    }

    public static <T> T get(String host, String path, Class<T> responseType) {
        return execute(host, path, HTTP_GET, responseType, EMPTY_MAP, EMPTY_MAP);
    }

    public static <T> T post(String host, String path, Class<T> responseType, Map<String, ?> headers, Map<?, ?> params) {
        return execute(host, path, HTTP_POST, responseType, headers, params);
    }

    public static <T> T post(String host, String path, Class<T> responseType, Map<?, ?> params) {
        return execute(host, path, HTTP_POST, responseType, EMPTY_MAP, params);
    }

    /**
     * put and delete ask for Void.class and discard the result, but a non-200 reply still raises
     * HttpException.
     */
    public static void put(String host, String path, Map<String, ?> headers, Map<?, ?> params) {
        execute(host, path, HTTP_PUT, Void.class, headers, params);
    }

    public static void put(String host, String path, Map<?, ?> params) {
        execute(host, path, HTTP_PUT, Void.class, EMPTY_MAP, params);
    }

    public static void delete(String host, String path, Map<String, ?> headers, Map<?, ?> params) {
        execute(host, path, HTTP_DELETE, Void.class, headers, params);
    }

    public static void delete(String host, String path, Map<?, ?> params) {
        execute(host, path, HTTP_DELETE, Void.class, EMPTY_MAP, params);
    }

    /**
     * createHttpRequest runs outside the try, so an unsupported method surfaces as
     * IllegalArgumentException. Any failure while sending or decoding, checked or not, is logged
     * with the full URL and method and rethrown as HttpException.
     */
    protected static <T> T execute(String host, String path, String method, Class<T> responseType, Map<String, ?> headers, Map<?, ?> params) {
        Request request = createHttpRequest(host, path, method, headers, params);
        try {
            return execute(request, responseType);
        } catch (Throwable e) {
            logger.error("http request failed, uri: {}, method: {}", host + path, method, e);
            throw new HttpException(e);
        }
    }

    protected static <T> T execute(Request request, Class<T> responseType) throws Exception{
            // Only exactly 200 is parsed; any other status fails with its error body.
            HttpResponse response = SSL_HTTP_EXECUTOR.execute(request).returnResponse();
            // The body is read before the status check so that the error message can include it.
            String content = EntityUtils.toString(response.getEntity(), DEFAULT_CHARSET);
            if (response.getStatusLine().getStatusCode() != SUCCESS_CODE) {
                throw new IOException(response.getStatusLine() + " " + content);
            }
            return JsonUtils.fromJson(content, responseType);
    }

    public static Request createHttpRequest(String host, String path, String method, Map<String, ?> headers, Map<?, ?> params) {
        // The check ignores case, so "get" passes and is upper-cased below before the switch; any
        // other method throws before the URL is built.
        if (!HTTP_GET.equalsIgnoreCase(method) && !HTTP_POST.equalsIgnoreCase(method) && !HTTP_DELETE.equalsIgnoreCase(method) && !HTTP_PUT.equalsIgnoreCase(method)) {
            throw new IllegalArgumentException("only get, delete, put, and post method are supported");
        }

        if (!host.startsWith("http")) {
            host = "http://" + host;
        }
        method = method.toUpperCase();
        String queryString = null;
        // Host and path are concatenated with no separator added, so the slash must come from one
        // of them.
        String url = host + path;
        UrlEncodedFormEntity body = null;
        // POST sends params as a UTF-8 form body; GET, PUT and DELETE put them in the query string
        // instead, so PUT and DELETE never carry a body.
        switch (method) {
            case HTTP_POST:
                List<NameValuePair> formParams = new ArrayList<>();
                Object key;
                Object value;
                // Entries with a null key or value are skipped rather than sent as the text
                // "null"; the query-string loop below does the same.
                for (Object key_ : params.keySet()) {
                    key = key_;
                    if (key == null) {
                        continue;
                    }
                    value = params.get(key);
                    if (value == null) {
                        continue;
                    }
                    formParams.add(new BasicNameValuePair(String.valueOf(key), String.valueOf(value)));
                }
                body = new UrlEncodedFormEntity(formParams, Charset.forName(DEFAULT_CHARSET));
                break;
            default:
                for (Object key_ : params.keySet()) {
                    key = key_;
                    if (key == null) {
                        continue;
                    }
                    Object valueObj = params.get(key);
                    if (valueObj == null) {
                        continue;
                    }
                    // The first pair starts from an empty string and later pairs get a leading
                    // '&'; for a map iterating a=1 then b="x y" this gives "a=1&b=x+y". The
                    // one-argument URLEncoder.encode uses the platform default charset.
                    queryString = queryString == null ? "" : queryString + "&";
                    queryString += URLEncoder.encode(String.valueOf(key)) + "=" + URLEncoder.encode(String.valueOf(valueObj));
                }
                break;
        }
        // With no params, or only null entries, queryString stays null and no '?' is appended.
        url = org.apache.commons.lang.StringUtils.isEmpty(queryString) ? url : (url + "?" + queryString);
        Request request = HTTP_GET.equals(method) ? Request.Get(url) : (HTTP_POST.equals(method) ? Request.Post(url).body(body) : (HTTP_PUT.equals(method) ? Request.Put(url) : Request.Delete(url)));
        request.connectTimeout(CONNECT_TIMEOUT);
        request.socketTimeout(READ_TIMEOUT);
        // Both headers and params are dereferenced directly, so callers pass EMPTY_MAP rather than
        // null. Each header value goes through String.valueOf, and addHeader keeps earlier headers
        // of the same name.
        for (Map.Entry<String, ?> entry : headers.entrySet()) {
            request = request.addHeader(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return request;
    }

    public static Request createHttpRequest(String host, String path, String method, Map<?, ?> params) {
        return createHttpRequest(host, path, method, EMPTY_MAP, params);
    }

    /**
     * The same date string is both sent as the Date header and signed into Authorization, so both
     * values must come from one call.
     */
    public static Map<String, ?> buildBaAuthHeaders(String uri, String method, String userName, String password) {
        Map<String, String> map = new HashMap<>();
        String date = AuthUtil.getAuthDate(new Date());
        String auth = AuthUtil.getAuthorization(uri, method, date, userName, password);
        map.put("Date", date);
        map.put("Authorization", auth);
        return map;
    }

    /**
     * Returns the aggregated response body as a string.
     */
    public static String getContent(String url, Map<String, String> headerParams) throws IOException {
        HttpURLConnection connection = null;
        try {
            connection = getConnection(url, HTTP_GET, headerParams);
            if (SUCCESS_CODE != connection.getResponseCode()) {
                // getErrorStream may be null when the server sent no error body; the message part
                // is then left out of the exception.
                String message = connection.getErrorStream() == null ? null : parse(connection.getErrorStream(), DEFAULT_CHARSET);
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage()
                        + (message == null ? "" : " " + message));
            }
            // parse drops line terminators, so a multi-line body comes back joined on one line.
            return parse(connection.getInputStream(), DEFAULT_CHARSET);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static <T> T get(String url, Class<T> responseType) throws IOException {
        // Passes a null header map, which getConnection accepts by skipping its header loop.
        return get(url, responseType, null);
    }

    public static <T> T get(String url, Class<T> responseType, Map<String, String> header) throws IOException {
        String response = getContent(url, header);
        // String requests get the raw text back; other types are decoded from JSON, and decoding
        // errors arrive as IOException from getBeanFromJson.
        if (String.class == responseType) {
            return (T) response;
        } else {
            return getBeanFromJson(response, responseType);
        }
    }

    /**
     * Makes up to retryTimes attempts with no delay between them. An IOException is logged and
     * retried, except on the last attempt, where it is rethrown. A result that is not an instance
     * of responseType, such as null, also triggers another attempt, and if every attempt ends this
     * way the last such result is returned. For example, with retryTimes 3, two failures then a
     * success return that success. With retryTimes 0 or less, null is returned and no request is
     * made.
     */
    public static <T> T retryGet(String url, Class<T> responseType, int retryTimes) throws IOException {
        T result = null;
        for (int count = 0; count < retryTimes; count++) {
            try {
                result = get(url, responseType);
                if (responseType.isInstance(result)) {
                    return result;
                }
            } catch (IOException ioe) {
                logger.error("http url get failed, url: " + url + ", retryTimes: " + (count + 1), ioe.getMessage());
                if (count == retryTimes - 1) {
                    throw ioe;
                }
            }
        }
        return result;
    }

    /**
     * Errors surface as null rather than as exceptions: a failed post returns null for String, and
     * any IOException while decoding also returns null.
     */
    public static <T> T postJson(String url, String json, Map<String, String> headers, Class<T> responseType) {
        final String result = postJson(url, json, headers);
        if (String.class == responseType) {
            return (T) result;
        } else {
            try {
                return getBeanFromJson(result, responseType);
            } catch (IOException e) {
                return null;
            }
        }
    }

    /**
     * Creates and closes its own pooled client on every call instead of using SSL_HTTP_EXECUTOR.
     * Any exception, including one from a null headers map, and any non-200 reply are logged and
     * produce null; nothing is thrown.
     */
    public static String postJson(String url, String json, Map<String, String> headers) {
        CloseableHttpClient httpClient = null;
        CloseableHttpResponse response = null;
        String result = null;
        try {
            try {
                httpClient = sslHttpClient();
                HttpPost post = new HttpPost(url);
                for (Map.Entry<String, String> head : headers.entrySet()) {
                    post.setHeader(head.getKey(), head.getValue());
                }
                post.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
                response = httpClient.execute(post);
                // The body is consumed before the status check so that the failure log can include
                // the server's reply.
                String content = EntityUtils.toString(response.getEntity(), DEFAULT_CHARSET);
                if (response.getStatusLine().getStatusCode() == SUCCESS_CODE) {
                    result = content;
                } else {
                    logger.error("post url: {} \n body {} \n err:{}", url, json, content);
                }
            } catch (Exception e) {
                logger.error("post url: {} \n body {} \n error:{}", url, json, e.getMessage());
            }
        } finally {
            try {
                // The response is closed before the client that owns it.
                if (null != response) {
                    response.close();
                }
                if (null != httpClient) {
                    httpClient.close();
                }
            } catch (IOException e) {
                logger.error("close error : ", e);
            }
        }
        return result;
    }

    public static HttpURLConnection getConnection(String url, String method, Map<String, String> headerParams)
            throws IOException {
        URL getUrl = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) getUrl.openConnection();
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setRequestMethod(method);
        connection.setRequestProperty(ACCEPT_CHARSET, DEFAULT_CHARSET);
        // Headers are added with addRequestProperty, so a header of the same name joins the
        // Accept-Charset value set above instead of replacing it.
        if (headerParams != null) {
            for (String key : headerParams.keySet()) {
                connection.addRequestProperty(key, headerParams.get(key));
            }
        }
        return connection;
    }

    /**
     * Reads line by line and drops every line terminator; closing the reader also closes the
     * caller's stream.
     */
    private static String parse(InputStream stream, String charset) throws IOException {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(stream, charset));
            StringBuilder result = new StringBuilder(256);
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
            return result.toString();
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    /**
     * Turns the JSON layer's SerializationException into IOException, so HTTP and decoding
     * failures share one checked type.
     */
    private static <T> T getBeanFromJson(String json, Class<T> responseType) throws IOException {
        try {
            return JsonUtils.fromJson(json, responseType);
        } catch (SerializationException se) {
            throw new IOException(se.getMessage(), se);
        }
    }

    /**
     * Registers plain sockets for http and TLS for https on a pooled connection manager, so only
     * those two URL schemes can be sent. Any setup error returns null instead of throwing.
     */
    private static CloseableHttpClient sslHttpClient() {
        try {
            // uses the default trust managers of the JVM
            SSLContext sslContext = new SSLContextBuilder().build();
            return HttpClientBuilder.create()
                    .setSslcontext(sslContext)
                    .setConnectionManager(
                            new PoolingHttpClientConnectionManager(
                                    RegistryBuilder.<ConnectionSocketFactory>create()
                                            .register("http", PlainConnectionSocketFactory.INSTANCE)
                                            .register("https", new SSLConnectionSocketFactory(sslContext))
                                            .build()
                            )
                    )
                    .build();
        } catch (Exception e) {
            return null;
        }
    }

}
