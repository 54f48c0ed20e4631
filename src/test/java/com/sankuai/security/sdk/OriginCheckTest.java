/*
 * Runs the same origins through SecSdk's redirect, CORS and CSRF checks, given either one domain
 * or an array. All three accept the domain itself and its subdomains and reject look-alike hosts.
 */
package com.sankuai.security.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OriginCheckTest {

    private static final String[] DOMAINS = {"example.com", "test.org"};

    @Test
    public void onlyTheMainDomainAndItsSubDomainsPass() {
        // A port, path, query, mixed letter case or trailing dot on the host does not change the
        // verdict.
        for (String ok : new String[] {"https://x.example.com", "http://example.com:8080/a?b=c", "https://A.Example.COM.",
                "https://a.test.org/page"}) {
            assertTrue(ok, SecSdk.securityUrlRedirect(ok, DOMAINS));
            assertTrue(ok, SecSdk.securityCORS(ok, DOMAINS));
            assertTrue(ok, SecSdk.securityCSRF(ok, DOMAINS));
        }
        assertTrue(SecSdk.securityUrlRedirect("https://x.example.com", "example.com"));
        assertTrue(SecSdk.securityCORS("https://x.example.com", "example.com"));
        assertTrue(SecSdk.securityCSRF("https://x.example.com", "example.com"));
        // Rejected: the domain as the start of a longer host or as the tail of a host without a
        // dot before it, as userinfo before '@', scheme-relative and backslash forms, other
        // schemes, a space in the host, and null.
        for (String bad : new String[] {"https://example.com.evil.net", "https://evilexample.com", "https://example.com@evil.net/",
                "//evil.net", "/\\evil.net", "https:/\\evil.net", "javascript://example.com/%0aalert(1)", "ftp://example.com/",
                "http://ex ample.com", null}) {
            assertFalse(bad, SecSdk.securityUrlRedirect(bad, "example.com"));
            assertFalse(bad, SecSdk.securityCORS(bad, "example.com"));
            assertFalse(bad, SecSdk.securityCSRF(bad, "example.com"));
            assertFalse(bad, SecSdk.securityCSRF(bad, DOMAINS));
        }
        // An empty domain array accepts nothing.
        assertFalse(SecSdk.securityCORS("https://example.com", new String[0]));
    }

    @Test
    public void redirectsWithinTheSitePassButOriginsMustBeAbsolute() {
        // Only the redirect check accepts relative targets; CSRF and CORS need an absolute origin,
        // and the literal origin "null" fails.
        assertTrue(SecSdk.securityUrlRedirect("/account?id=1", "example.com"));
        assertTrue(SecSdk.securityUrlRedirect("next.html", "example.com"));
        assertFalse(SecSdk.securityCSRF("/account", "example.com"));
        assertFalse(SecSdk.securityCORS("null", "example.com"));
    }
}
