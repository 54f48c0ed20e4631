package com.sankuai.meituan.shangou.open.sdk.domain;

/**
 * Answer of /api/v1/oauth/token (refresh-token exchange): the same fields as the authorize answer.
 */
public class OAuthTokenParam extends OAuthAuthorizeParam {
}
