/*
 * A subclass only declares fields. doRequest reads them by reflection into an ordered parameter
 * map. requestApi builds the system parameters (app id, current timestamp, secret), signs via
 * URLFactory and SignUtil, and hands everything to HttpUtil as a GET, a POST form or a multipart
 * upload. The sent sig and the raw answer text come back in an SgOpenResponse.
 */
package com.sankuai.meituan.shangou.open.sdk.request;

import com.alibaba.fastjson.JSON;
import com.sankuai.meituan.shangou.open.sdk.constants.RequestMethodTypeEnum;
import com.sankuai.meituan.shangou.open.sdk.domain.SystemParam;
import com.sankuai.meituan.shangou.open.sdk.exception.ApiOAuthException;
import com.sankuai.meituan.shangou.open.sdk.exception.SgOpenException;
import com.sankuai.meituan.shangou.open.sdk.factory.URLFactory;
import com.sankuai.meituan.shangou.open.sdk.response.SgOpenResponse;
import com.sankuai.meituan.shangou.open.sdk.util.ConvertUtil;
import com.sankuai.meituan.shangou.open.sdk.util.HttpUtil;
import com.sankuai.meituan.shangou.open.sdk.util.PropertiesUtil;
import com.sankuai.meituan.shangou.open.sdk.util.SignUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of every API request: a fixed path and method, and the app's SystemParam. The fields a
 * subclass declares are its application parameters.
 */
public abstract class SgOpenRequest {

    /**
     * API path appended to the configured URL base; it is part of both the signed string and the
     * target URL.
     */
    private final String uri;

    /**
     * Matched case-insensitively against GET and POST; any other value makes HttpUtil throw
     * IllegalArgumentException for a plain call, while uploads are always POST and ignore it.
     */
    private final String method;

    private final SystemParam systemParam;

    public SgOpenRequest(String uri, String method, SystemParam systemParam) {
        this.uri = uri;
        this.method = method;
        this.systemParam = systemParam;
    }

    public SystemParam getSystemParam() {
        return systemParam;
    }

    /**
     * Sends the request: every non-null field of the subclass becomes a parameter (Strings,
     * numbers and booleans as their text, any other object as JSON), the call is signed and sent.
     */
    public SgOpenResponse doRequest() throws SgOpenException, IOException {
        if (systemParam == null) {
            throw new SgOpenException("systemParam不能为null");
        }
        return requestApi(getApplicationParams(), null, null);
    }

    /**
     * Signs and sends the given parameters; with data, as a multipart upload. The response holds
     * the sig that was sent and the platform's answer.
     */
    protected SgOpenResponse requestApi(Map<String, String> applicationParamsMap, byte[] data, String fileName)
            throws SgOpenException, IOException {
        // Built once per call, so the sig and the sent parameters carry the same timestamp;
        // reading the clock again could cross a second boundary and break the sig.
        Map<String, String> systemParamsMap = ConvertUtil.convertSystemParamsToMap(systemParam);
        // The signed string contains the secret, but the secret is never sent; only the sig
        // derived from it goes out.
        String sig = SignUtil.genSig(URLFactory.genUrlForGenSig(uri, systemParamsMap, applicationParamsMap));
        String urlPrefix = URLFactory.genUrlPrefix(uri);
        String result;
        try {
            if (data != null) {
                result = HttpUtil.requestOfUpload(urlPrefix, sig, systemParamsMap, applicationParamsMap, data, fileName,
                        PropertiesUtil.getRequestConfig());
            } else {
                // For POST, genUrlForGetRequest returns null and HttpUtil posts a form to
                // urlPrefix instead.
                result = HttpUtil.requestOfOAuth(urlPrefix, genUrlForGetRequest(urlPrefix, systemParamsMap, applicationParamsMap),
                        sig, systemParamsMap, applicationParamsMap, method, PropertiesUtil.getRequestConfig());
            }
        } catch (ApiOAuthException e) {
            // HttpUtil's 5xx failure is wrapped here; IOExceptions from the transport pass through
            // unchanged.
            throw new SgOpenException("请求开放平台失败！", e);
        }
        SgOpenResponse response = new SgOpenResponse();
        response.setRequestSig(sig);
        response.setRequestResult(result);
        return response;
    }

    private Map<String, String> getApplicationParams() throws SgOpenException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        // Walks from the concrete class up to, but not including, this base class, so uri, method
        // and systemParam are never sent and subclass fields come first in the map.
        for (Class<?> type = getClass(); type != SgOpenRequest.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                // A superclass field named like one already read is skipped, so each name is sent
                // once, with the most derived class's value.
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic() || params.containsKey(field.getName())) {
                    continue;
                }
                field.setAccessible(true);
                Object value;
                try {
                    value = field.get(this);
                } catch (IllegalAccessException e) {
                    throw new SgOpenException(e);
                }
                if (value == null) {
                    continue;
                }
                // E.g. a Long 42 becomes "42" and a PoiInfoDto becomes its fastjson text.
                boolean plain = value instanceof CharSequence || value instanceof Number || value instanceof Boolean;
                params.put(field.getName(), plain ? value.toString() : JSON.toJSONString(value));
            }
        }
        return params;
    }

    /**
     * urlPrefix?app_id=..&timestamp=.. followed by the parameters, each value URL-encoded (UTF-8).
     * Only used for GET.
     */
    private String genUrlForGetRequest(String urlPrefix, Map<String, String> systemParamsMap,
                                       Map<String, String> applicationParamsMap) throws UnsupportedEncodingException {
        if (!RequestMethodTypeEnum.GET.getCode().equalsIgnoreCase(method)) {
            return null;
        }
        // The sent values are URL-encoded, but the signed string holds them unencoded, e.g. "a b"
        // is sent as a+b and signed as a b; the timestamp is digits only and needs no encoding.
        StringBuilder sb = new StringBuilder(urlPrefix).append('?')
                .append(ConvertUtil.APP_ID).append('=').append(URLEncoder.encode(systemParamsMap.get(ConvertUtil.APP_ID), "UTF-8"))
                .append('&').append(ConvertUtil.TIMESTAMP).append('=').append(systemParamsMap.get(ConvertUtil.TIMESTAMP));
        for (Map.Entry<String, String> entry : applicationParamsMap.entrySet()) {
            sb.append('&').append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return sb.toString();
    }
}
