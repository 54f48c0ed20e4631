package com.sankuai.security.sdk.core.url;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * Host rules shared by the redirect, CORS, CSRF and SSRF checks.
 */
public class UrlHost {

    /**
     * The lower-cased host of an absolute http or https URL, without a trailing dot; null for
     * anything else. Backslashes, spaces and control characters, which browsers read in their own
     * way, make the URL unreadable here.
     */
    public static String hostOf(String url) {
        if (url == null || hasOddCharacter(url)) {
            return null;
        }
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            return null;
        }
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (host == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
            return null;
        }
        host = host.toLowerCase(Locale.ROOT);
        while (host.endsWith(".")) {
            host = host.substring(0, host.length() - 1);
        }
        return host.isEmpty() ? null : host;
    }

    /** The host is the main domain itself or one of its sub-domains; an IP address only equals. */
    public static boolean isUnder(String host, String mainDomain) {
        if (host == null || mainDomain == null) {
            return false;
        }
        String domain = mainDomain.trim().toLowerCase(Locale.ROOT);
        while (domain.startsWith(".")) {
            domain = domain.substring(1);
        }
        while (domain.endsWith(".")) {
            domain = domain.substring(0, domain.length() - 1);
        }
        boolean ipAddress = host.startsWith("[") || host.matches("[0-9.]+");
        return !domain.isEmpty() && (host.equals(domain) || (!ipAddress && host.endsWith("." + domain)));
    }

    static boolean hasOddCharacter(String url) {
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c <= 0x20 || c == 0x7f || c == '\\') {
                return true;
            }
        }
        return false;
    }
}
