/*
 * Sends the two OAuth requests, authorize by shop code and refresh by refresh token, and parses
 * each JSON reply into a response object with fastjson. Both methods build a map of application
 * parameters plus a SystemParam from app id and secret, then pass them to requestApi. requestApi
 * converts the system parameters to a map, signs a string built from the path and both maps, and
 * sends the request through HttpUtil together with a GET-style URL and the signature. A blank
 * reply becomes ApiOAuthException, so a blank string never reaches the parser. main runs both
 * calls and logs the parsed replies as JSON.
 */
package com.sankuai.meituan.shangou.open.sdk.oauth;

import com.alibaba.fastjson.JSON;
import com.sankuai.meituan.shangou.open.sdk.constants.OAuthErrorEnum;
import com.sankuai.meituan.shangou.open.sdk.constants.RequestMethodTypeEnum;
import com.sankuai.meituan.shangou.open.sdk.domain.OAuthAuthorizeParam;
import com.sankuai.meituan.shangou.open.sdk.domain.OAuthTokenParam;
import com.sankuai.meituan.shangou.open.sdk.domain.SystemParam;
import com.sankuai.meituan.shangou.open.sdk.exception.ApiOAuthException;
import com.sankuai.meituan.shangou.open.sdk.exception.SgOpenException;
import com.sankuai.meituan.shangou.open.sdk.factory.URLFactory;
import com.sankuai.meituan.shangou.open.sdk.util.ConvertUtil;
import com.sankuai.meituan.shangou.open.sdk.util.HttpUtil;
import com.sankuai.meituan.shangou.open.sdk.util.PropertiesUtil;
import com.sankuai.meituan.shangou.open.sdk.util.SignUtil;
import com.sankuai.meituan.shangou.open.sdk.util.SimpleLogUtil;
import com.sankuai.meituan.shangou.open.sdk.util.StringUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class OAuthApi {
    public static void main(String[] args) throws Exception {
        String appId = "YOUR_APP_ID";
        String secret = "YOUR_APP_SECRET";
        OAuthTokenParam oAuthTokenParam = oauthToken(appId, secret, "YOUR_REFRESH_TOKEN");
        SimpleLogUtil.log(JSON.toJSONString(oAuthTokenParam));
        OAuthAuthorizeParam oAuthAuthorizeParam = oauthAuthorize(appId, "YOUR_APP_POI_CODE", secret);
        SimpleLogUtil.log(JSON.toJSONString(oAuthAuthorizeParam));
    }

    /**
     * 通过授权接口获取access_token和refresh_token
     *
     * @param app_id
     * @param app_poi_code
     * @return OAuthAuthorizeParam对象
     * @throws ApiOAuthException
     */
    protected static OAuthAuthorizeParam oauthAuthorize(String app_id, String app_poi_code, String appSecret)
            throws ApiOAuthException, IOException, SgOpenException {

        // 接口
        String uri = "/api/v1/oauth/authorize";

        // 应用参数
        Map<String, String> applicationParamsMap = new HashMap<String, String>();
        applicationParamsMap.put("app_id", app_id);
        applicationParamsMap.put("app_poi_code", app_poi_code);
        // Every entry of this map is both signed and appended to the request URL by requestApi.
        applicationParamsMap.put("response_type", "token");

        // 系统参数
        SystemParam systemParam = new SystemParam(app_id, appSecret);

        // Authorize is sent as GET and the refresh request below as POST; the method code is
        // handed on to HttpUtil.
        String data = requestApi(uri, RequestMethodTypeEnum.GET.getCode(), systemParam, applicationParamsMap);
        // JSON fields map onto OAuthAuthorizeParam by name; LoadServerToken then reads the status,
        // message and both tokens from it.
        return JSON.parseObject(data, OAuthAuthorizeParam.class);
    }

    /**
     * 通过refresh_token获取access_token
     *
     * @param app_id
     * @param refresh_token
     * @return OAuthTokenParam对象
     * @throws ApiOAuthException
     */
    protected static OAuthTokenParam oauthToken(String app_id, String appSecret, String refresh_token)
            throws ApiOAuthException, SgOpenException, IOException {

        // 接口
        String uri = "/api/v1/oauth/token";

        // 应用参数
        Map<String, String> applicationParamsMap = new HashMap<String, String>();
        applicationParamsMap.put("app_id", app_id);
        applicationParamsMap.put("grant_type", "refresh_token");
        // The refresh token travels as an ordinary application parameter, so it is covered by the
        // signature like the others.
        applicationParamsMap.put("refresh_token", refresh_token);

        // 系统参数
        SystemParam systemParam = new SystemParam(app_id, appSecret);

        String data = requestApi(uri, RequestMethodTypeEnum.POST.getCode(), systemParam, applicationParamsMap);
        // The parsed OAuthTokenParam goes back to LoadServerToken, which also checks it for the
        // refresh-token-rejected status.
        return JSON.parseObject(data, OAuthTokenParam.class);
    }

    /**
     * 请求接口
     *
     * @throws ApiOAuthException
     */
    protected static String requestApi(String uri, String requestType, SystemParam systemParam, Map<String, String> applicationParamsMap)
            throws SgOpenException, ApiOAuthException, IOException {

        // 系统参数
        Map<String, String> systemParamsMap = ConvertUtil.convertSystemParamsToMap(systemParam);
        // 生成用于计算签名的参数内容
        String urlForGenSig = URLFactory.genUrlForGenSig(uri, systemParamsMap, applicationParamsMap);
        // 计算签名
        String sig = SignUtil.genSig(urlForGenSig);
        // 生成urlPrefix
        String urlPrefix = URLFactory.genUrlPrefix(uri);
        // 获取完整请求
        String resultString = HttpUtil.requestOfOAuth(urlPrefix, genUrlForGetRequest(urlPrefix, systemParamsMap, applicationParamsMap), sig,
                systemParamsMap, applicationParamsMap, requestType, PropertiesUtil.getRequestConfig());
        // A null or blank body has no status to judge, so it is reported as ApiOAuthException with
        // the ELSE_ERROR code instead of being parsed.
        if (StringUtil.isBlank(resultString)) {
            throw new ApiOAuthException(OAuthErrorEnum.ELSE_ERROR);
        }
        return resultString;
    }

    /**
     * 拼接GET请求的完整URL
     */
    protected static String genUrlForGetRequest(String urlPrefix, Map<String, String> systemParamsMap,
                                                Map<String, String> applicationParamsMap) {
        // 拼接公共参数
        String uriParamStr = ConvertUtil.APP_ID + "=" + systemParamsMap.get(ConvertUtil.APP_ID) + "&" + ConvertUtil.TIMESTAMP + "="
                + systemParamsMap.get(ConvertUtil.TIMESTAMP);

        // 拼接业务参数
        if (applicationParamsMap != null && !"null".equals(applicationParamsMap) && !"NULL".equals(applicationParamsMap)) {
            // Application parameters follow in HashMap iteration order, which is not fixed, and
            // keys and values are appended as given.
            for (String key : applicationParamsMap.keySet()) {
                String val = applicationParamsMap.get(key);
                // A null value ends up in the URL as the text null through string concatenation.
                uriParamStr += "&" + key + "=" + val;
            }
        }
        // Example: prefix P, app_id A, timestamp T and one parameter response_type=token give
        // P?app_id=A&timestamp=T&response_type=token.
        return urlPrefix + "?" + uriParamStr;
    }

}
