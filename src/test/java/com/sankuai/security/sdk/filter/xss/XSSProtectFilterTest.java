/*
 * Runs XSSProtectFilter in an embedded Jetty server in front of a servlet that prints back the
 * parameters it receives. The filter's switch and rules come from config keys set on an in-process
 * config server. The first test expects rewriting only on the configured path and only while the
 * switch key is "true". The second expects a servlet exception on a filtered path to reach the
 * servlet exactly once. Each test starts its servers, then stops them all in finally; main runs
 * the same setup on a chosen port for trying by hand.
 */
package com.sankuai.security.sdk.filter.xss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dianping.lion.ConfigServerFixture;
import com.dianping.lion.stub.ConfigServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

public class XSSProtectFilterTest {

    /**
     * One rule, for /api/v2/userinfo only: name is HTML-escaped, id must be a number or becomes
     * defaultValue "0", and sort must be asc or desc.
     */
    static final String RULES = "[{\"path\":\"/api/v2/userinfo\",\"parameters\":["
            + "{\"name\":\"name\",\"sanitizePolicy\":\"HTML_ESCAPE\"},"
            + "{\"name\":\"id\",\"sanitizePolicy\":\"NUMBER_GUARANTEE\",\"defaultValue\":\"0\"},"
            + "{\"name\":\"sort\",\"sanitizePolicy\":\"CHOICE_GUARANTEE\",\"sanitizePolicyContent\":\"asc|desc\"}]}]";
    /**
     * Static and shared by every test in the class, so a test reads its value before acting and
     * compares against that, not against zero.
     */
    static final AtomicInteger SERVLET_CALLS = new AtomicInteger();

    @Test
    public void filterInJettyRewritesConfiguredPathOnlyWhenSwitchedOn() throws Exception {
        ConfigServer config = ConfigServerFixture.start();
        config.set("xss.on", "true");
        config.set("xss.off", "false");
        config.set("xss.rules", RULES);
        // Port 0 lets the OS pick a free port; get() reads the port actually bound from getURI(),
        // so the two servers never clash.
        Server on = start(0, "xss.on", "xss.rules");
        Server off = start(0, "xss.off", "xss.rules");
        try {
            // Decodes to name=<b>x</b>, id=1x, sort=up, so each parameter breaks its rule: markup,
            // a non-number and a value outside the choices.
            String query = "?name=%3Cb%3Ex%3C%2Fb%3E&id=1x&sort=up";
            // sort has no default: a value outside the choices becomes ""
            assertEquals("{id=0, name=&lt;b&gt;x&lt;/b&gt;, sort=}", get(on, "/api/v2/userinfo" + query));
            // The switch is on, but this path has no rule, so every value passes through
            // unchanged.
            assertEquals("{id=1x, name=<b>x</b>, sort=up}", get(on, "/other" + query));
            // The path has a rule, but the switch key holds "false", so nothing is rewritten.
            assertEquals("{id=1x, name=<b>x</b>, sort=up}", get(off, "/api/v2/userinfo" + query));
        } finally {
            on.stop();
            off.stop();
            config.stop();
        }
    }

    @Test
    public void servletFailureOnFilteredPathIsNotRunTwice() throws Exception {
        ConfigServer config = ConfigServerFixture.start();
        config.set("xss.on", "true");
        config.set("xss.rules", RULES);
        Server on = start(0, "xss.on", "xss.rules");
        try {
            int before = SERVLET_CALLS.get();
            try {
                get(on, "/api/v2/userinfo?name=x&fail=1");
                fail();
            } catch (IOException expected) {
                // HTTP 500 from the servlet's exception
            }
            // One call more than before: the request went through the servlet once, not again
            // after the failure.
            assertEquals(before + 1, SERVLET_CALLS.get());
        } finally {
            on.stop();
            config.stop();
        }
    }

    /** Jetty on 127.0.0.1:port, XSSProtectFilter reading the two keys, in front of a servlet echoing its parameters (counted in SERVLET_CALLS; throws if there is one named fail). */
    static Server start(int port, String switchKey, String rulesKey) throws Exception {
        ServletContextHandler context = new ServletContextHandler();
        // Only REQUEST dispatches pass the filter, so Jetty's error dispatch after the 500 does
        // not go through it.
        FilterHolder filter = context.addFilter(XSSProtectFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        filter.setInitParameter("xssFilterSwitchLionKey", switchKey);
        filter.setInitParameter("xssFilterPathAndParameterConfigLionKey", rulesKey);
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                SERVLET_CALLS.incrementAndGet();
                if (req.getParameter("fail") != null) {
                    throw new IllegalStateException("fail");
                }
                // TreeMap orders the names, so the printed map is always "{id=..., name=...,
                // sort=...}", as the assertions expect. Repeated values of one name are joined
                // with commas.
                Map<String, String> params = new TreeMap<>();
                for (Map.Entry<String, String[]> e : req.getParameterMap().entrySet()) {
                    params.put(e.getKey(), String.join(",", e.getValue()));
                }
                resp.getWriter().print(params);
            }
        }), "/*");
        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        server.setHandler(context);
        server.start();
        return server;
    }

    private static String get(Server server, String pathAndQuery) throws IOException {
        try (InputStream in = new URL("http://127.0.0.1:" + server.getURI().getPort() + pathAndQuery).openStream()) {
            // The \A delimiter makes the whole body one token. openStream throws IOException on an
            // HTTP error status, which the second test catches.
            return new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        }
    }

    /** Try it against a running config-server stand-in (-Dlion.meta.url=127.0.0.1:PORT); keys xss.on and xss.rules. */
    public static void main(String[] args) throws Exception {
        // Port defaults to 8080. join() blocks until the server is stopped.
        Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, "xss.on", "xss.rules");
        System.out.println("XSSProtectFilter in Jetty on " + server.getURI() + " ; rules e.g. " + RULES);
        server.join();
    }
}
