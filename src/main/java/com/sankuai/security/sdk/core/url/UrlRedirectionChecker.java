package com.sankuai.security.sdk.core.url;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * A redirect target is accepted when it stays on this site (a relative reference without scheme
 * or authority, so not "//host") or when it is an http(s) URL whose host is an accepted main
 * domain or one of its sub-domains.
 */
public class UrlRedirectionChecker {

    public static boolean securityUrlRedirect(String redirectUrl, String mainDomain) {
        return securityUrlRedirect(redirectUrl, new String[] {mainDomain});
    }

    public static boolean securityUrlRedirect(String redirectUrl, String[] acceptedMainDomains) {
        if (redirectUrl == null || redirectUrl.isEmpty() || acceptedMainDomains == null) {
            return false;
        }
        if (isSameSite(redirectUrl)) {
            return true;
        }
        String host = UrlHost.hostOf(redirectUrl);
        for (String domain : acceptedMainDomains) {
            if (UrlHost.isUnder(host, domain)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSameSite(String url) {
        if (UrlHost.hasOddCharacter(url) || url.startsWith("//")) {
            return false;
        }
        try {
            URI uri = new URI(url);
            return uri.getScheme() == null && uri.getRawAuthority() == null;
        } catch (URISyntaxException e) {
            return false;
        }
    }
}
