package com.sankuai.security.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class XssEncodingTest {

    @Test
    public void encodersEscapeMarkupAndLeavePlainTextAlone() {
        assertEquals("&lt;b&gt;&amp;&lt;/b&gt;", SecSdk.encodeForHTML("<b>&</b>"));
        assertEquals("plain text", SecSdk.encodeForHTML("plain text"));
        assertNull(SecSdk.encodeForHTML(null));
        String js = SecSdk.encodeForJavaScript("';alert(1)//</script>");
        assertFalse(js, js.contains("'") || js.contains("</"));
        assertTrue(js.contains("alert(1)"));
        assertEquals("\\u0061\\u0027\\u4e2d", SecSdk.encodeForJavaScriptAllCharacter("a'\u4e2d"));
        assertEquals("a%20b%26c%3D%3Cd%3E", SecSdk.encodeForURL("a b&c=<d>"));
    }

    @Test
    public void cleanersKeepSafeMarkupOnly() {
        String clean = SecSdk.getCleanHTML("<b>bold</b><script>alert(1)</script><img src=\"a.png\" onerror=\"alert(2)\">");
        assertTrue(clean, clean.startsWith("<b>bold</b>") && clean.contains("<img src=\"a.png\""));
        assertFalse(clean, clean.contains("script") || clean.contains("onerror") || clean.contains("alert"));
        assertEquals("bold x &amp; y", SecSdk.stripForHTML("<b>bold</b> <i>x</i> &amp; y<script>alert(1)</script>"));
    }

    @Test
    public void jsonStringValuesAreRewrittenAndKeysOnlyWithKV() {
        String json = "{\"<k>\":\"<b>x</b>\",\"n\":1,\"list\":[\"<i>y</i>\",null,true]}";
        assertEquals("{\"<k>\":\"&lt;b&gt;x&lt;/b&gt;\",\"n\":1,\"list\":[\"&lt;i&gt;y&lt;/i&gt;\",null,true]}",
                SecSdk.encodeForJSON(json));
        assertEquals("{\"&lt;k&gt;\":\"&lt;b&gt;x&lt;/b&gt;\",\"n\":1,\"list\":[\"&lt;i&gt;y&lt;/i&gt;\",null,true]}",
                SecSdk.encodeForJSONKV(json));
        assertEquals("{\"<k>\":\"x\",\"n\":1,\"list\":[\"y\",null,true]}", SecSdk.stripForJSON(json));
        assertEquals("{\"a\":\"x\"}", SecSdk.stripForJSONKV("{\"<i>a</i>\":\"<b>x</b>\"}"));
        // not a JSON document: the whole text is treated as one value
        assertEquals("&lt;b&gt;{", SecSdk.encodeForJSON("<b>{"));
    }
}
