/*
 * Applies a parsed rule list to SanitizedParameterHttpRequestWrapper and reads the results through
 * getParameter, getParameterValues and getParameterMap. The wrapped request is a dynamic proxy
 * that answers only getParameterMap, so every value the wrapper returns has to come from that map.
 * A second test captures System.out around the class's main method.
 */
package com.sankuai.security.sdk.filter.xss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class SanitizedParameterHttpRequestWrapperTest {

    /**
     * Single-quoted JSON that fastjson parses here. The doubled backslashes reach the pattern as
     * \d, and the second "id" rule is never applied. The choice list "asc| desc" has a space, yet
     * "desc" passes below, so choices are trimmed.
     */
    private static final String RULES = "[{'path':'/api/v2/userinfo','parameters':["
            + "{'name':'name','sanitizePolicy':'HTML_ESCAPE'},"
            + "{'name':'id','sanitizePolicy':'NUMBER_GUARANTEE','defaultValue':'0'},"
            + "{'name':'sort','sanitizePolicy':'CHOICE_GUARANTEE','sanitizePolicyContent':'asc| desc'},"
            + "{'name':'code','sanitizePolicy':'PATTERN_GUARANTEE','sanitizePolicyContent':'[a-z]+\\\\d+','defaultValue':'none'},"
            + "{'name':'page','sanitizePolicy':'PATTERN_GUARANTEE','sanitizePolicyContent':'\\\\d+'},"
            + "{'name':'q','sanitizePolicy':'JAVASCRIPT_ESCAPE'},"
            + "{'name':'bio','sanitizePolicy':'RICH_TEXT_ESCAPE'},"
            + "{'name':'id','sanitizePolicy':'HTML_ESCAPE'}]}]";

    @Test
    public void configuredParametersAreRewrittenByTheirPolicy() {
        Map<String, String[]> params = new HashMap<>();
        params.put("name", new String[] {"<b>x</b>"});
        // Two values; the check on the next lines shows that only "1x", the first, is rewritten.
        params.put("id", new String[] {"1x", "<2>"});
        params.put("sort", new String[] {"up"});
        params.put("code", new String[] {"ab12"});
        params.put("page", new String[] {"12a"});
        params.put("q", new String[] {"';"});
        params.put("bio", new String[] {"<i>hi</i><script>x()</script>"});
        params.put("other", new String[] {"<i>"});
        SanitizedParameterHttpRequestWrapper wrapper = wrap(params);
        List<APIConfig> configs = JSONObject.parseArray(RULES, APIConfig.class);
        assertEquals("/api/v2/userinfo", configs.get(0).getPath());
        wrapper.sanitizeParameters(configs.get(0).getParameters());

        assertEquals("&lt;b&gt;x&lt;/b&gt;", wrapper.getParameter("name"));
        // only the first value is rewritten, by the first rule with that name
        assertArrayEquals(new String[] {"0", "<2>"}, wrapper.getParameterValues("id"));
        // "up" is not one of the choices, and with no default the value becomes "".
        assertEquals("", wrapper.getParameter("sort"));
        // "ab12" matches [a-z]+\d+ and is kept.
        assertEquals("ab12", wrapper.getParameter("code"));
        // "12a" fails \d+, and with no default the value becomes "".
        assertEquals("", wrapper.getParameter("page"));
        // The single quote is escaped as \x27.
        assertEquals("\\x27;", wrapper.getParameter("q"));
        // Rich-text escaping keeps <i> but drops the script element and its content.
        assertEquals("<i>hi</i>", wrapper.getParameter("bio"));
        // A parameter without a rule is returned unchanged.
        assertEquals("<i>", wrapper.getParameterMap().get("other")[0]);
        assertNull(wrapper.getParameter("missing"));

        // The map is changed and a fresh wrapper is built over it for the second round.
        params.put("sort", new String[] {"desc"});
        params.put("code", new String[] {"12ab"});
        params.put("id", new String[] {" "});
        params.put("page", new String[] {""});
        wrapper = wrap(params);
        wrapper.sanitizeParameters(configs.get(0).getParameters());
        assertEquals("desc", wrapper.getParameter("sort"));
        // "12ab" fails the pattern, so the default "none" is used.
        assertEquals("none", wrapper.getParameter("code"));
        // blank values skip every policy
        assertEquals(" ", wrapper.getParameter("id"));
        // An empty value stays empty rather than taking a default.
        assertEquals("", wrapper.getParameter("page"));
    }

    @Test
    public void mainPrintsFirstPathSecondEntrysSecondPolicyAndTime() {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            SanitizedParameterHttpRequestWrapper.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        // \R matches any line break, so the split works with either "\n" or "\r\n".
        String[] lines = out.toString().split("\\R");
        assertEquals("/api/v2/userinfo", lines[0]);
        assertEquals("HTML_ESCAPE", lines[1]);
        // Exactly three lines; parseLong throws unless the third is a whole number.
        assertEquals(3, lines.length);
        Long.parseLong(lines[2]);
    }

    private static SanitizedParameterHttpRequestWrapper wrap(final Map<String, String[]> params) {
        // Every method but getParameterMap returns null, getParameter included, so the assertions
        // show the wrapper reads only through the map.
        return new SanitizedParameterHttpRequestWrapper((HttpServletRequest) Proxy.newProxyInstance(
                HttpServletRequest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> method.getName().equals("getParameterMap") ? params : null));
    }
}
