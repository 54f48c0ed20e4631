/*
 * Checks SecSdk's SSRF guards. checkSSRFWithoutRedirect judges a URL alone, checkSSRF also follows
 * redirects and judges every hop before it connects, and securitySSRF takes a host whitelist. The
 * redirect test puts a local HttpServer behind a default ProxySelector and restores the previous
 * selector at the end.
 */
package com.sankuai.security.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class SsrfCheckTest {

    @Test
    public void internalTargetsAreRefusedWithoutConnecting() {
        // The list mixes dotted, single-number and bracketed IPv6 hosts, a host name and non-http
        // schemes, and all of them must fail each check.
        for (String bad : new String[] {"http://127.0.0.1/", "http://10.0.0.1/", "http://169.254.169.254/latest/meta-data/",
                "http://192.168.1.1:8080/", "http://0.0.0.0/", "http://2130706433/", "http://[::1]/", "http://[::ffff:172.16.0.1]/",
                "http://[fd00::1]/", "http://100.64.0.1/", "http://localhost/", "file:///etc/passwd", "gopher://203.0.113.5/"}) {
            assertFalse(bad, SecSdk.checkSSRFWithoutRedirect(bad));
            assertFalse(bad, SecSdk.checkSSRF(bad));
            // Whitelisting an internal host does not let it through.
            assertFalse(bad, SecSdk.securitySSRF(bad, Arrays.asList("127.0.0.1", "10.0.0.1", "localhost")));
        }
        assertTrue(SecSdk.checkSSRFWithoutRedirect("http://203.0.113.5/x"));
        assertTrue(SecSdk.securitySSRF("https://203.0.113.5/", Arrays.asList("example.com", "203.0.113.5")));
        // A whitelist entry must match the whole host, not a tail of its dotted form.
        assertFalse(SecSdk.securitySSRF("https://203.0.113.5/", "113.5"));
        assertFalse(SecSdk.securitySSRF("https://evil.net/", "example.com"));
    }

    /**
     * The "remote" servers (documentation addresses 203.0.113.x) are played by a local proxy on
     * 127.0.0.1, so the checker judges public addresses while every connection stays on this host.
     */
    @Test
    public void redirectsAreJudgedBeforeTheyAreFollowed() throws IOException {
        // Collects each request URI the local server sees. The handler runs on server threads,
        // hence the synchronized list. Through a proxy the URI is absolute, so the expected
        // entries are full URLs.
        final List<String> requested = Collections.synchronizedList(new ArrayList<String>());
        HttpServer remote = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        remote.createContext("/", ex -> {
            requested.add(ex.getRequestURI().toString());
            String path = ex.getRequestURI().getPath();
            // /outward redirects to another public address, /inward to an internal one, and every
            // other path answers 200.
            String location = path.equals("/outward") ? "http://203.0.113.6/ok"
                    : path.equals("/inward") ? "http://169.254.169.254/latest/meta-data/" : null;
            if (location != null) {
                ex.getResponseHeaders().set("Location", location);
            }
            // A length of -1 sends no response body.
            ex.sendResponseHeaders(location == null ? 200 : 302, -1);
            ex.close();
        });
        remote.start();
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, remote.getAddress());
        ProxySelector old = ProxySelector.getDefault();
        // Every URI goes to the local server, so the checker's connections stay on this host.
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(proxy);
            }

            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        try {
            assertTrue(SecSdk.checkSSRF("http://203.0.113.5/outward"));
            assertFalse(SecSdk.checkSSRF("http://203.0.113.5/inward"));
            // The internal Location was never requested, so that hop was refused before a
            // connection was made.
            assertEquals(Arrays.asList("http://203.0.113.5/outward", "http://203.0.113.6/ok", "http://203.0.113.5/inward"),
                    requested);
        } finally {
            // Restores the JVM-wide selector so later tests connect directly again.
            ProxySelector.setDefault(old);
            remote.stop(0);
        }
    }
}
