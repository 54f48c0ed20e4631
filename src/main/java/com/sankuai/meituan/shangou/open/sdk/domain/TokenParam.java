package com.sankuai.meituan.shangou.open.sdk.domain;

import java.io.Serializable;

/**
 * One app and store's tokens, as held in memory and in the token file.
 */
public class TokenParam implements Serializable {

    /**
     * Instances are stored with Java serialization, so changing this value makes entries written
     * before unreadable.
     */
    private static final long serialVersionUID = 1L;

    private final String access_token;

    private final String refresh_token;

    /**
     * true when the tokens come from a call that failed on the server side (see LoadServerToken).
     */
    private final boolean errToken;

    /**
     * The two-argument form always marks the tokens as not erroneous.
     */
    public TokenParam(String access_token, String refresh_token) {
        this(access_token, refresh_token, false);
    }

    public TokenParam(String access_token, String refresh_token, boolean errToken) {
        this.access_token = access_token;
        this.refresh_token = refresh_token;
        this.errToken = errToken;
    }

    public String getAccess_token() {
        return access_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public boolean isErrToken() {
        return errToken;
    }

    @Override
    public String toString() {
        return "TokenParam{access_token='" + access_token + "', refresh_token='" + refresh_token + "', errToken="
                + errToken + '}';
    }
}
