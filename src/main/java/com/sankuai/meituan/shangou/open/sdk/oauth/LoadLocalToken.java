/*
 * Keeps tokens in one serialized map, keyed by OAuthConfig.getTokenMapKey(appId, appShopId), which
 * LocalToken reads and writes as a whole. Each mutating method reads the full map through
 * readFileObject, changes one entry and writes the full map back. These methods are static
 * synchronized, so two read-modify-write cycles in one JVM cannot interleave and lose an entry.
 * readFileObject itself is not synchronized, and LoadMemoryToken calls it once to seed its memory
 * cache. The ForTest methods only forward to the protected operations.
 */
package com.sankuai.meituan.shangou.open.sdk.oauth;

import com.sankuai.meituan.shangou.open.sdk.domain.TokenParam;
import com.sankuai.meituan.shangou.open.sdk.exception.SgOpenException;
import com.sankuai.meituan.shangou.open.sdk.oauth.config.OAuthConfig;
import com.sankuai.meituan.shangou.open.sdk.oauth.local.LocalToken;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取本地Token
 *
 */
public class LoadLocalToken {

    /**
     * Private constructor, because every member is static.
     */
    private LoadLocalToken(){}

    /**
     * 测试接口
     */
    @Deprecated
    public static void removeAllAppTokenForTest(String appId, String appShopId) throws Exception {
        removeTokenFile(appId, appShopId);
    }

    @Deprecated
    public static void removeAccessTokenForTest(String appId, String appShopId) throws Exception {
        removeAccessTokenFile(appId, appShopId);
    }

    /**
     * 从文件中读取token
     * @param appId
     * @param appShopId
     */
    @Deprecated
    public static void readTokenFileForTest(String appId, String appShopId) throws Exception {
        readTokenFile(appId, appShopId);
    }

    /**
     * 从文件中读取token
     *
     * @param appId
     * @param appShopId
     * @return
     */
    protected static synchronized TokenParam readTokenFile(String appId, String appShopId) throws SgOpenException {
        // The file is read on every call instead of being kept in a field, so changes written to
        // the file are seen by the next read.
        Map<String, TokenParam> tokenObj = readFileObject();
        String tokenKey = OAuthConfig.getTokenMapKey(appId, appShopId);
        if (tokenObj != null && tokenObj.get(tokenKey) != null) {
            return tokenObj.get(tokenKey);
        }
        // A missing key yields a TokenParam with both tokens null rather than null, so callers can
        // read its fields directly; readTokenCache then treats it as holding no token.
        return new TokenParam(null, null);
    }

    /**
     * 将token写入文件
     *
     * @param tokenKey
     * @param tokenParam
     */
    protected static synchronized void writeTokenFile(String tokenKey, TokenParam tokenParam) throws SgOpenException {
        HashMap<String, TokenParam> tokenObj = readFileObject();
        // put replaces any earlier entry for the same key, and entries for other keys are written
        // back unchanged.
        tokenObj.put(tokenKey, tokenParam);
        try {
            LocalToken.getInstrance().writeObjectToOutputStream(tokenObj);
        } catch (Exception e) {
            throw new SgOpenException("写入Token文件缓存失败！", e);
        }
    }

    /**
     * 将以AK为key的token删除
     *
     */
    protected static synchronized void removeTokenFile(String appId, String appShopId) throws SgOpenException {
        HashMap<String, TokenParam> tokenObj = readFileObject();
        // Removing an absent key still rewrites the file, with the same content.
        tokenObj.remove(OAuthConfig.getTokenMapKey(appId, appShopId));
        try {
            LocalToken.getInstrance().writeObjectToOutputStream(tokenObj);
        } catch (Exception e) {
            throw new SgOpenException("写入Token文件缓存失败！", e);
        }
    }

    /**
     * 将以AK为key的accesstoken删除, refreshToken保留
     *
     * @param appId
     * @param appShopId
     * @throws SgOpenException
     */
    protected static synchronized void removeAccessTokenFile(String appId, String appShopId) throws SgOpenException {
        HashMap<String, TokenParam> tokenObj = readFileObject();
        String tokenKey = OAuthConfig.getTokenMapKey(appId, appShopId);
        TokenParam tokenParam = tokenObj.get(tokenKey);
        // With no entry there is no refresh token to keep, so the file is not rewritten.
        if (tokenParam == null) {
            return;
        }
        // Only the access token is dropped; the kept refresh token lets the next readTokenCache
        // exchange it instead of calling the authorize API.
        tokenObj.put(tokenKey, new TokenParam(null, tokenParam.getRefresh_token()));
        try {
            LocalToken.getInstrance().writeObjectToOutputStream(tokenObj);
        } catch (Exception e) {
            throw new SgOpenException("写入Token文件缓存失败！", e);
        }
    }

    /**
     * 读取文件缓存对象，文件中无数据时返回空Map
     */
    protected static HashMap<String, TokenParam> readFileObject() throws SgOpenException {
        // 1. 读取文件，获得文件缓存对象
        HashMap<String, TokenParam> tokenObj = null;
        try {
            tokenObj = LocalToken.getInstrance().readObjectFromInputStream();
        } catch (Exception e) {
            throw new SgOpenException("读取Token文件缓存失败！", e);
        }
        // Callers such as writeTokenFile call put and remove directly on the result, so a null
        // from the store is replaced by an empty map here.
        if (tokenObj == null) {
            tokenObj = new HashMap<>();
        }
        return tokenObj;
    }
}
