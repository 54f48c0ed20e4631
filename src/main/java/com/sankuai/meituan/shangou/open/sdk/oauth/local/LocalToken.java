/*
 * Lazily creates one shared token store, always a LocalFileToken, and returns it to every caller;
 * main reads the stored map and logs it as JSON.
 */
package com.sankuai.meituan.shangou.open.sdk.oauth.local;

import com.alibaba.fastjson.JSON;
import com.sankuai.meituan.shangou.open.sdk.util.SimpleLogUtil;

import java.util.HashMap;

/**
 * token持久化实现的单例获取
 */
public class LocalToken {

    /**
     * volatile lets double-checked locking publish the fully built instance to other threads.
     */
    private static volatile AbstractLocalToken abstractLocalToken = null;

    private LocalToken() {
    }

    public static AbstractLocalToken getInstrance() throws Exception {
        if (abstractLocalToken == null) {
            // The second null check inside the class lock stops two threads that both passed the
            // outer check from creating two instances.
            synchronized (LocalToken.class) {
                if (abstractLocalToken == null) {
                    abstractLocalToken = new LocalFileToken();

                }
            }
        }
        return abstractLocalToken;
    }


    public static void main(String[] args) throws Exception {
        // On a first run the file is seeded with an empty map, so this logs "{}".
        HashMap hashMap = LocalToken.getInstrance().readObjectFromInputStream();
        SimpleLogUtil.log(JSON.toJSONString(hashMap));
    }

}
