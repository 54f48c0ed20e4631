package com.sankuai.security.sdk.core.cors;

import com.sankuai.security.sdk.core.url.UrlHost;

/**
 * An Origin is accepted when it is an http(s) origin whose host is the main domain or one of its
 * sub-domains; "null" and anything unreadable are refused.
 */
public class CORSChecker {

    public static boolean checkCORS(String originUrl, String acceptingOriginMainDomain) {
        // The decision rests entirely on UrlHost, and this adds no rule of its own.
        return UrlHost.isUnder(UrlHost.hostOf(originUrl), acceptingOriginMainDomain);
    }
}
