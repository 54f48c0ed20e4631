package com.sankuai.meituan.shangou.open.sdk.factory;

import com.sankuai.meituan.shangou.open.sdk.util.ConvertUtil;
import com.sankuai.meituan.shangou.open.sdk.util.PropertiesUtil;

import java.util.Map;
import java.util.TreeMap;

public class URLFactory {

    private URLFactory() {
    }

    /**
     * The full URL of an API path, e.g. http://127.0.0.1:18086/api/v1/order/confirm.
     */
    public static String genUrlPrefix(String uri) {
        // No separator is added, so uri brings its own leading '/', as every path here does.
        return PropertiesUtil.getUrlBase() + uri;
    }

    /**
     * The string the sig is computed over: the full URL, "?", every sent parameter (system and
     * application, null values left out, unencoded) as key=value sorted by key and joined with
     * "&", then the app secret. E.g. URL?app_id=a&order_id=1&timestamp=1700000000SECRET.
     */
    public static String genUrlForGenSig(String uri, Map<String, String> systemParamsMap,
                                         Map<String, String> applicationParamsMap) {
        Map<String, String> sorted = new TreeMap<String, String>();
        if (applicationParamsMap != null) {
            sorted.putAll(applicationParamsMap);
        }
        // These are put after the application map, so SystemParam's app_id and timestamp replace
        // same-named application parameters in the signed string.
        sorted.put(ConvertUtil.APP_ID, systemParamsMap.get(ConvertUtil.APP_ID));
        sorted.put(ConvertUtil.TIMESTAMP, systemParamsMap.get(ConvertUtil.TIMESTAMP));
        StringBuilder sb = new StringBuilder(genUrlPrefix(uri)).append('?');
        boolean first = true;
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            // A null value drops the whole pair, key included, from the signed string.
            if (entry.getValue() == null) {
                continue;
            }
            if (!first) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue());
            first = false;
        }
        // The secret follows the last pair with no separator, e.g. "...timestamp=1700000000" then
        // the secret.
        return sb.append(systemParamsMap.get(ConvertUtil.APP_SECRET)).toString();
    }
}
