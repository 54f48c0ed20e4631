package com.sankuai.meituan.shangou.open.sdk.util;

import com.sankuai.meituan.shangou.open.sdk.domain.SystemParam;

import java.util.HashMap;
import java.util.Map;

public class ConvertUtil {

    public static final String APP_ID = "app_id";

    public static final String TIMESTAMP = "timestamp";

    /**
     * Only used to compute the sig; never sent.
     */
    public static final String APP_SECRET = "app_secret";

    private ConvertUtil() {
    }

    /**
     * app_id, the current time in seconds as timestamp, and the app secret.
     */
    public static Map<String, String> convertSystemParamsToMap(SystemParam systemParam) {
        // A capacity of 4 holds the three entries under the default 0.75 load factor without
        // resizing.
        Map<String, String> map = new HashMap<String, String>(4);
        map.put(APP_ID, systemParam.getAppId());
        // Whole seconds, not milliseconds: 1234567 ms gives "1234".
        map.put(TIMESTAMP, String.valueOf(System.currentTimeMillis() / 1000));
        // The secret is kept for signing. HttpUtil copies only app_id and timestamp from this map.
        map.put(APP_SECRET, systemParam.getAppSecret());
        return map;
    }
}
