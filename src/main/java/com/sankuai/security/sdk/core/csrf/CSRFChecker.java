package com.sankuai.security.sdk.core.csrf;

import com.sankuai.security.sdk.core.url.UrlHost;

/**
 * The Origin or Referer of a state-changing request must be an http(s) URL on an accepted main
 * domain or one of its sub-domains; a missing one is refused.
 */
public class CSRFChecker {

    public static boolean checkCSRF(String originUrl, String[] acceptingOriginMainDomains) {
        // A null domain list refuses every origin.
        if (acceptingOriginMainDomains == null) {
            return false;
        }
        String host = UrlHost.hostOf(originUrl);
        // The first matching domain accepts. The order of the list does not change the result.
        for (String domain : acceptingOriginMainDomains) {
            if (UrlHost.isUnder(host, domain)) {
                return true;
            }
        }
        return false;
    }

    public static boolean checkCSRF(String originUrl, String acceptingOriginMainDomain) {
        // A single domain goes through the same loop as a list of one.
        return checkCSRF(originUrl, new String[] {acceptingOriginMainDomain});
    }
}
