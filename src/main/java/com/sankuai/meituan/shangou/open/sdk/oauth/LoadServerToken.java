/*
 * Turns OAuthApi responses into TokenParam values for LoadMemoryToken, mapping each outcome to a
 * return value or an exception. A success status gives a TokenParam with the new tokens. A
 * server-error exception gives a TokenParam with blank tokens and the flag true, which the caller
 * retries once. Any other failure becomes SgOpenException. The refresh path also handles a
 * rejected refresh token by deleting the key's cached tokens and returning null.
 */
package com.sankuai.meituan.shangou.open.sdk.oauth;

import com.sankuai.meituan.shangou.open.sdk.constants.OAuthErrorEnum;
import com.sankuai.meituan.shangou.open.sdk.constants.OAuthResponseEnum;
import com.sankuai.meituan.shangou.open.sdk.domain.OAuthAuthorizeParam;
import com.sankuai.meituan.shangou.open.sdk.domain.OAuthTokenParam;
import com.sankuai.meituan.shangou.open.sdk.domain.TokenParam;
import com.sankuai.meituan.shangou.open.sdk.exception.ApiOAuthException;
import com.sankuai.meituan.shangou.open.sdk.exception.SgOpenException;

import java.io.IOException;

public class LoadServerToken {

    /**
     * Calls the authorize API, which needs no earlier token; readTokenCache reaches it when
     * neither memory, file nor refresh token gives an access token.
     */
    protected static TokenParam getServerToken(String appId, String appShopId, String appSecret) throws SgOpenException, IOException {
        OAuthAuthorizeParam oAuthAuthorizeParam = null;
        Integer status = null;
        String new_access_token = null;
        String new_refresh_token = null;
        try {
            oAuthAuthorizeParam = OAuthApi.oauthAuthorize(appId, appShopId, appSecret);
            status = oAuthAuthorizeParam.getStatus();
            new_access_token = oAuthAuthorizeParam.getAccess_token();
            new_refresh_token = oAuthAuthorizeParam.getRefresh_token();
            if (status != null && status == OAuthResponseEnum.SUCCESS.getStatus()) {
                return new TokenParam(new_access_token, new_refresh_token);
            } else {
                // A reply with a non-success or missing status is not retried; the server message
                // becomes the exception text.
                throw new SgOpenException(oAuthAuthorizeParam.getMessage());
            }
        } catch (ApiOAuthException e) {
            int code = e.getCode();
            if (code == OAuthErrorEnum.SERVER_ERROR.getCode()) {
                // When oauthAuthorize throws, the locals are still null, so this TokenParam has
                // blank tokens and the flag true, which readTokenCache answers with one retry.
                return new TokenParam(new_access_token, new_refresh_token, true);
            }
            throw new SgOpenException("访问OAuth Server失败！", e);
        }
    }

    protected static TokenParam getServerTokenByRefreshToken(String appId, String appShopId, String appSecret, String refresh_token) throws SgOpenException, IOException {
        OAuthTokenParam oAuthTokenParam = null;
        Integer status = null;
        String new_access_token = null;
        String new_refresh_token = null;
        try {
            oAuthTokenParam = OAuthApi.oauthToken(appId, appSecret, refresh_token);
            status = oAuthTokenParam.getStatus();
            new_access_token = oAuthTokenParam.getAccess_token();
            new_refresh_token = oAuthTokenParam.getRefresh_token();
            if (status != null && status == OAuthResponseEnum.SUCCESS.getStatus()) {
                return new TokenParam(new_access_token, new_refresh_token);
            } else if(status != null && status == OAuthResponseEnum.REFRESH_TOKEN_ERROR.getStatus()){
                // A rejected refresh token is removed with its whole entry from memory and file,
                // and the null return is what readTokenCache checks before falling through to
                // authorize.
                LoadMemoryToken.removeTokenCache(appId, appShopId);
                return null;
            }
            // Any other status, or a missing one, ends in an exception carrying the server
            // message.
            throw new SgOpenException(oAuthTokenParam.getMessage());
        } catch (ApiOAuthException e) {
            int code = e.getCode();
            if (code == OAuthErrorEnum.SERVER_ERROR.getCode()) {
                // Same server-error handling as getServerToken: blank tokens with the flag true,
                // which the caller retries once.
                return new TokenParam(new_access_token, new_refresh_token, true);
            }
            throw new SgOpenException("访问OAuth Server失败！", e);
        }
    }
}
