/*
 * Holds fixed settings for the local token store and request signing; the file directory and the
 * signature flag are read once from properties when the class loads, so later property changes are
 * not picked up.
 */
package com.sankuai.meituan.shangou.open.sdk.oauth.config;

import com.sankuai.meituan.shangou.open.sdk.util.PropertiesUtil;

public class OAuthConfig {

    /**
     * 持久化accessToken的本地文件名
     */
    public static final String TOKEN_FILE_NAME = "token.config";


    /**
     * 本地持久化文件路径
     */
    public static final String TOKEN_FILE_PATH = PropertiesUtil.getTokenFilePath();

    /**
     * 是否需要开启签名验证
     */
    public static final boolean IS_SIG = PropertiesUtil.getIsSig();


    /**
     * 系统级token参数，即需放入请求参数中的
     */
    public static final String SYSTEM_TOKEN_PARAM = "access_token";


    /**
     * Builds the map key for one app and store by joining them with an underscore, e.g. appId
     * "100" and appPoiCode "p1" give "100_p1"; a null argument becomes the text "null".
     */
    public static String getTokenMapKey(String appId, String appPoiCode) {
        return appId + "_" + appPoiCode;
    }


}
