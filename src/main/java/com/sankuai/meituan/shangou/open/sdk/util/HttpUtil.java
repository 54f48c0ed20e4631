/*
 * Sends the SDK's signed calls through one shared Apache client. requestOfOAuth builds a GET from
 * the prepared URL or a POST form, and requestOfUpload builds a multipart POST. Both POST bodies
 * come from sentParams, and every path ends in execute, which reads the body as UTF-8 and turns a
 * 5xx status into ApiOAuthException. Any other status, 4xx included, returns its body for the
 * caller to parse.
 */
package com.sankuai.meituan.shangou.open.sdk.util;

import com.sankuai.meituan.shangou.open.sdk.constants.OAuthErrorEnum;
import com.sankuai.meituan.shangou.open.sdk.constants.RequestMethodTypeEnum;
import com.sankuai.meituan.shangou.open.sdk.exception.ApiOAuthException;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HttpUtil {

    public static final String SIG = "sig";

    /**
     * Name of the binary part of an upload.
     */
    public static final String FILE_PART = "file";

    /**
     * Created once with default settings and never closed; timeouts come from the RequestConfig
     * that each method sets on its request.
     */
    private static final CloseableHttpClient HTTP_CLIENT = HttpClients.createDefault();

    private HttpUtil() {
    }

    /**
     * Sends one signed call. GET goes to urlForGet (which already holds app_id, timestamp and the
     * application parameters) with "&sig=" added; POST goes to urlPrefix with app_id, timestamp,
     * sig and the non-null application parameters as a UTF-8 form. Returns the answer body; a
     * 5xx answer throws ApiOAuthException with SERVER_ERROR.
     */
    public static String requestOfOAuth(String urlPrefix, String urlForGet, String sig, Map<String, String> systemParamsMap,
                                        Map<String, String> applicationParamsMap, String requestType,
                                        RequestConfig requestConfig) throws ApiOAuthException, IOException {
        HttpRequestBase request;
        if (RequestMethodTypeEnum.GET.getCode().equalsIgnoreCase(requestType)) {
            // The sig is appended unencoded after the existing query, e.g.
            // ...?app_id=a&timestamp=1700000000&order_id=1 gains &sig= and the sig.
            request = new HttpGet(urlForGet + "&" + SIG + "=" + sig);
        } else if (RequestMethodTypeEnum.POST.getCode().equalsIgnoreCase(requestType)) {
            HttpPost post = new HttpPost(urlPrefix);
            List<NameValuePair> form = new ArrayList<NameValuePair>();
            for (Map.Entry<String, String> entry : sentParams(sig, systemParamsMap, applicationParamsMap).entrySet()) {
                form.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
            // UrlEncodedFormEntity URL-encodes the values as UTF-8; the sig was computed over the
            // raw values, which the server is expected to decode before checking.
            post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
            request = post;
        } else {
            // Also reached for a null method, since equalsIgnoreCase(null) is false; nothing is
            // sent.
            throw new IllegalArgumentException("unsupported request method: " + requestType);
        }
        request.setConfig(requestConfig);
        return execute(request);
    }

    /**
     * Sends a signed POST as multipart/form-data: the same parameters as a POST form, each as a
     * text part, plus the data as the binary part "file" under the given file name (may be null).
     */
    public static String requestOfUpload(String urlPrefix, String sig, Map<String, String> systemParamsMap,
                                         Map<String, String> applicationParamsMap, byte[] data, String fileName,
                                         RequestConfig requestConfig) throws ApiOAuthException, IOException {
        // RFC6532 mode writes part headers in UTF-8, so non-ASCII names and file names are not
        // escaped.
        MultipartEntityBuilder builder = MultipartEntityBuilder.create()
                .setMode(HttpMultipartMode.RFC6532)
                .setCharset(StandardCharsets.UTF_8);
        ContentType text = ContentType.create("text/plain", StandardCharsets.UTF_8);
        for (Map.Entry<String, String> entry : sentParams(sig, systemParamsMap, applicationParamsMap).entrySet()) {
            builder.addTextBody(entry.getKey(), entry.getValue(), text);
        }
        // The binary part comes after all the text parameters.
        builder.addBinaryBody(FILE_PART, data, ContentType.APPLICATION_OCTET_STREAM, fileName);
        HttpPost post = new HttpPost(urlPrefix);
        post.setEntity(builder.build());
        post.setConfig(requestConfig);
        return execute(post);
    }

    private static Map<String, String> sentParams(String sig, Map<String, String> systemParamsMap,
                                                  Map<String, String> applicationParamsMap) {
        // Insertion order fixes the order on the wire: app_id, timestamp and sig, then the
        // application parameters in their map order.
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put(ConvertUtil.APP_ID, systemParamsMap.get(ConvertUtil.APP_ID));
        params.put(ConvertUtil.TIMESTAMP, systemParamsMap.get(ConvertUtil.TIMESTAMP));
        params.put(SIG, sig);
        if (applicationParamsMap != null) {
            for (Map.Entry<String, String> entry : applicationParamsMap.entrySet()) {
                // Null values are dropped, as they are when the signed string is built, and an
                // application key equal to app_id, timestamp or sig never replaces the system
                // value. E.g. {order_id=1, note=null} sends app_id, timestamp, sig and order_id.
                if (entry.getValue() != null && !params.containsKey(entry.getKey())) {
                    params.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return params;
    }

    private static String execute(HttpRequestBase request) throws ApiOAuthException, IOException {
        try (CloseableHttpResponse response = HTTP_CLIENT.execute(request)) {
            HttpEntity entity = response.getEntity();
            // The body is read before the status check, so the entity is consumed even when a 5xx
            // throws; try-with-resources then closes the response on every path.
            String body = entity == null ? null : EntityUtils.toString(entity, StandardCharsets.UTF_8);
            // Only 5xx throws; a 3xx or 4xx body is returned like a 200 body, and a missing entity
            // returns null.
            if (response.getStatusLine().getStatusCode() >= 500) {
                throw new ApiOAuthException(OAuthErrorEnum.SERVER_ERROR);
            }
            return body;
        }
    }
}
