package com.sankuai.security.sdk.core.ssrf;

import com.sankuai.security.sdk.core.url.UrlHost;

import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Only http(s) URLs whose host resolves to public addresses pass. Internal means loopback,
 * private, link-local (cloud metadata), unspecified, multicast, carrier-grade NAT, reserved
 * ranges and IPv6 unique-local, also when an IPv4 address is carried inside an IPv6 one.
 * Addresses are judged before any connection is made.
 */
public class SSRFChecker {

    private static final int MAX_REDIRECTS = 10;

    private static final int TIMEOUT_MILLIS = 5000;

    public static boolean securitySSRF(String url, String mainDomain) {
        return securitySSRF(url, Collections.singletonList(mainDomain));
    }

    /** The host must also be an accepted domain or one of its sub-domains. */
    public static boolean securitySSRF(String url, List<String> acceptedDomainList) {
        if (acceptedDomainList == null) {
            return false;
        }
        String host = UrlHost.hostOf(url);
        for (String domain : acceptedDomainList) {
            if (UrlHost.isUnder(host, domain)) {
                return checkSSRFWithoutRedirect(url);
            }
        }
        return false;
    }

    /** Judges the URL's own host only; nothing is fetched. */
    public static boolean checkSSRFWithoutRedirect(String urlStr) {
        String host = UrlHost.hostOf(urlStr);
        if (host == null) {
            return false;
        }
        try {
            InetAddress[] addresses = InetAddress.getAllByName(host);
            for (InetAddress address : addresses) {
                if (isInternal(address)) {
                    return false;
                }
            }
            return addresses.length > 0;
        } catch (UnknownHostException e) {
            return false;
        }
    }

    /**
     * Requests the URL without following redirects; each Location is judged like the URL itself
     * before it is requested in turn. True when a non-redirect answer comes from a public address.
     * A failed request or more than ten redirects gives false.
     */
    public static boolean checkSSRF(String urlStr) {
        String current = urlStr;
        for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
            if (!checkSSRFWithoutRedirect(current)) {
                return false;
            }
            HttpURLConnection conn = null;
            try {
                URI uri = new URI(current);
                conn = (HttpURLConnection) uri.toURL().openConnection();
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(TIMEOUT_MILLIS);
                conn.setReadTimeout(TIMEOUT_MILLIS);
                int code = conn.getResponseCode();
                String location = conn.getHeaderField("Location");
                if (code < 300 || code >= 400 || location == null) {
                    return true;
                }
                current = uri.resolve(location.trim()).toString();
            } catch (Exception e) {
                return false;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        return false;
    }

    static boolean isInternal(InetAddress address) {
        if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress()
                || address.isSiteLocalAddress() || address.isMulticastAddress()) {
            return true;
        }
        byte[] b = address.getAddress();
        if (b.length == 16) {
            if ((b[0] & 0xfe) == 0xfc) {
                return true;
            }
            // IPv4-compatible (::a.b.c.d) and NAT64 (64:ff9b::a.b.c.d) forms carry an IPv4 address
            boolean nat64 = b[0] == 0 && b[1] == 0x64 && (b[2] & 0xff) == 0xff && (b[3] & 0xff) == 0x9b;
            if (((Inet6Address) address).isIPv4CompatibleAddress() || nat64) {
                try {
                    return isInternal(InetAddress.getByAddress(Arrays.copyOfRange(b, 12, 16)));
                } catch (UnknownHostException e) {
                    return true;
                }
            }
            return false;
        }
        int b0 = b[0] & 0xff;
        int b1 = b[1] & 0xff;
        return b0 == 0                                  // this network
                || (b0 == 100 && (b1 & 0xc0) == 64)     // carrier-grade NAT 100.64/10
                || (b0 == 192 && b1 == 0 && b[2] == 0)  // IETF protocol assignments
                || (b0 == 198 && (b1 & 0xfe) == 18)     // benchmarking 198.18/15
                || b0 >= 240;                           // reserved and broadcast
    }
}
