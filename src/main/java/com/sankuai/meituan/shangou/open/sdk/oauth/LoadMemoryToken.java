/*
 * Serves tokens from a process-wide memory map first, then falls back to the file store through
 * LoadLocalToken and then to the OAuth server through LoadServerToken. Any token obtained from the
 * server is written back to both memory and file. Loading for one token key is serialized by a
 * per-key lock from STRIPED_LOCK, while a read that finds a usable cached token skips the lock.
 * The memory map is seeded from the file when the class is initialized. The removal methods update
 * memory first, then the file, under the same per-key lock.
 */
package com.sankuai.meituan.shangou.open.sdk.oauth;

import com.sankuai.meituan.shangou.open.sdk.domain.TokenParam;
import com.sankuai.meituan.shangou.open.sdk.exception.SgOpenException;
import com.sankuai.meituan.shangou.open.sdk.oauth.config.OAuthConfig;
import com.sankuai.meituan.shangou.open.sdk.util.StringUtil;
import com.sankuai.meituan.shangou.open.sdk.util.StripedLock;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class LoadMemoryToken {

    private LoadMemoryToken() {
    }

    /**
     * 内存缓存
     */
    protected static final Map<String, TokenParam> TOKEN_CACHE = new ConcurrentHashMap<>();

    static {
        // 初始化，将本地文件的数据填充到内存中。
        try {
            // A read failure is rethrown unchecked, so class initialization fails and every later
            // use of this class fails with it.
            TOKEN_CACHE.putAll(LoadLocalToken.readFileObject());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 内部锁，按key分段加锁，防止同一key并发加载token。
     */
    protected static final StripedLock<String> STRIPED_LOCK = new StripedLock<>();

    /**
     * 替换内存缓存，测试使用
     */
    @Deprecated
    public static void setWrongTokenForTest(String key, String access_token, String refresh_token) {
        // Only an existing entry is replaced, so this test helper never adds keys.
        TokenParam tokenParam = TOKEN_CACHE.get(key);
        if (tokenParam != null) {
            TOKEN_CACHE.put(key, new TokenParam(access_token, refresh_token));
        }
    }

    /**
     * 测试接口
     */
    @Deprecated
    public static void removeAllAppTokenForTest(String key) {
        TOKEN_CACHE.remove(key);
    }

    @Deprecated
    public static void removeAccessTokenForTest(String key) {
        // Same change as removeAccessTokenFile but in memory only; the file keeps the old access
        // token.
        TokenParam tokenParam = TOKEN_CACHE.get(key);
        if (tokenParam != null) {
            TOKEN_CACHE.put(key, new TokenParam(null, tokenParam.getRefresh_token()));
        }
    }

    /**
     * 按优先级获取Token：内存 -> 本地文件 -> TokenAPI(RefreshToken) -> AuthorizeAPI
     */
    public static TokenParam readTokenCache(String appId, String appShopId, String appSecret) throws SgOpenException, IOException {
        // One key, built from appId and appShopId, indexes the memory map, the file map and the
        // lock.
        String tokenKey = OAuthConfig.getTokenMapKey(appId, appShopId);

        // 1. 从内存中寻找
        TokenParam tokenParam = TOKEN_CACHE.get(tokenKey);
        // Fast path without locking: an entry with a non-blank access token is returned as is,
        // while an entry holding only a refresh token falls through.
        if (tokenParam != null && StringUtil.isNotBlank(tokenParam.getAccess_token())) {
            return tokenParam;
        }

        // 2. 锁，防止击穿
        final Object lock = STRIPED_LOCK.getLock(tokenKey);
        // Only one thread per key goes on to the file or the server; others wait here, then the
        // re-check below finds what the first thread stored.
        synchronized (lock) {

            // 2.1 如果追上了之前的请求，则直接使用之前的数据
            tokenParam = TOKEN_CACHE.get(tokenKey);
            if (tokenParam != null && StringUtil.isNotBlank(tokenParam.getAccess_token())) {
                return tokenParam;
            }

            // 2.2 加载本地缓存或不可用
            if (tokenParam == null ||
                    (StringUtil.isNotBlank(tokenParam.getAccess_token()) &&
                            StringUtil.isNotBlank(tokenParam.getRefresh_token()))) {
                // 不进行缓存的访问, 因为文件可能会被更改
                tokenParam = LoadLocalToken.readTokenFile(appId, appShopId);
            }
            // The re-check returned any entry with an access token, so tokenParam is now either a
            // memory entry with a blank access token, used as it stands, or the file entry, which
            // is read only when memory had no entry for the key.
            String access_token = tokenParam.getAccess_token();
            String refresh_token = tokenParam.getRefresh_token();

            // 3.判断本地文件是否存在token，如果存在直接返回
            if (StringUtil.isNotBlank(access_token)) {
                // A token found in the file is copied into memory so later calls take the fast
                // path.
                TOKEN_CACHE.put(tokenKey, tokenParam);
                return tokenParam;
            }

            // 4.如果refresh_token不为空，则取refresh_token换access_token
            if (StringUtil.isNotBlank(refresh_token)) {
                // A null result means the refresh token was rejected and this key was already
                // removed from memory and file. Control then falls through to the authorize API,
                // as it does when the retry still brings no access token.
                tokenParam = LoadServerToken.getServerTokenByRefreshToken(appId, appShopId, appSecret, refresh_token);
                if (tokenParam != null) {
                    // A non-null result with a blank access token is the server-error result of
                    // LoadServerToken, so one retry is made with the same refresh token.
                    if (StringUtil.isBlank(tokenParam.getAccess_token())) {
                        // 可能为errToken，重试机制
                        tokenParam = LoadServerToken.getServerTokenByRefreshToken(appId, appShopId, appSecret, refresh_token);
                    }
                    // 如果refresh_token也失效了，则通过授权接口重新获取
                    if (tokenParam != null && StringUtil.isNotBlank(tokenParam.getAccess_token())) {
                        // Memory is updated before the file; if the file write throws, the
                        // exception propagates but memory already holds the new token.
                        TOKEN_CACHE.put(tokenKey, tokenParam);
                        LoadLocalToken.writeTokenFile(tokenKey, tokenParam);
                        return tokenParam;
                    }
                }
            }

            // 5.通过授权接口获取access_token
            tokenParam = LoadServerToken.getServerToken(appId, appShopId, appSecret);
            // getServerToken either returns a TokenParam or throws, so no null check is needed; a
            // blank access token again means the server-error result and triggers one retry.
            if (StringUtil.isBlank(tokenParam.getAccess_token())) {
                // 可能为errToken，重试机制
                tokenParam = LoadServerToken.getServerToken(appId, appShopId, appSecret);
            }
            // After two blank results the caller gets an exception and nothing is cached.
            if (StringUtil.isBlank(tokenParam.getAccess_token())) {
                throw new SgOpenException("访问OAuth Server失败！");
            }
            TOKEN_CACHE.put(tokenKey, tokenParam);
            LoadLocalToken.writeTokenFile(tokenKey, tokenParam);
            return tokenParam;
        }
    }

    /**
     * 删除access token，保留refresh token
     * <p>
     * <p>
     * 删除条件仅为：现有的access_token与目标access_token相同；
     * <p>
     * done：内存 -> 文件
     *
     * @param appId
     * @param appShopId
     * @param accessToken
     * @throws SgOpenException
     */
    public static void removeAccessTokenCache(String appId, String appShopId, String accessToken) throws SgOpenException {
        String tokenMapKey = OAuthConfig.getTokenMapKey(appId, appShopId);

        final Object lock = STRIPED_LOCK.getLock(tokenMapKey);
        // Uses the same per-key lock as readTokenCache, so a removal cannot interleave with a load
        // for that key.
        synchronized (lock) {

            // 1.TOKEN_CACHE中不存在，则直接返回
            TokenParam tokenParam = TOKEN_CACHE.get(tokenMapKey);
            if (tokenParam == null) {
                return;
            }

            // 2.若现有的access_token与目标access_token相同，则删除内存中的access_token，同时从文件中删除
            String oldAccessToken = tokenParam.getAccess_token();
            // The access token is cleared only when it matches the caller's, so a caller holding
            // an older token leaves a newer one in place. Two nulls compare equal, so a null
            // argument clears an entry whose access token is already null and rewrites the file.
            if (Objects.deepEquals(accessToken, oldAccessToken)) {
                TOKEN_CACHE.put(tokenMapKey, new TokenParam(null, tokenParam.getRefresh_token()));
                LoadLocalToken.removeAccessTokenFile(appId, appShopId);
            }
        }
    }

    /**
     * 删除对应的token信息
     * <p>
     * done：内存 -> 文件
     *
     * @param appId
     * @param appShopId
     */
    protected static void removeTokenCache(String appId, String appShopId) throws SgOpenException {
        String tokenMapKey = OAuthConfig.getTokenMapKey(appId, appShopId);

        final Object lock = STRIPED_LOCK.getLock(tokenMapKey);
        synchronized (lock) {
            // The whole entry goes from memory and file, refresh token included, so the next
            // readTokenCache finds nothing and falls through to the authorize API.
            TOKEN_CACHE.remove(OAuthConfig.getTokenMapKey(appId, appShopId));
            LoadLocalToken.removeTokenFile(appId, appShopId);
        }
    }
}
