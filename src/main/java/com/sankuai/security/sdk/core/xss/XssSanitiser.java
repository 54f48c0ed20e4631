package com.sankuai.security.sdk.core.xss;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.Map;

import org.owasp.encoder.Encode;
import org.owasp.html.HtmlPolicyBuilder;
import org.owasp.html.PolicyFactory;
import org.owasp.html.Sanitizers;

/**
 * Context encoders (OWASP Java Encoder) and HTML cleaners (OWASP Java HTML Sanitizer). A null
 * input gives null.
 */
public class XssSanitiser {

    // rich text: formatting, blocks, links, tables, images and inline styles; no scripts or handlers
    private static final PolicyFactory RICH_TEXT = Sanitizers.FORMATTING.and(Sanitizers.BLOCKS)
            .and(Sanitizers.LINKS).and(Sanitizers.TABLES).and(Sanitizers.IMAGES).and(Sanitizers.STYLES);

    // no element allowed: tags go, text stays (HTML-escaped), script and style bodies go
    private static final PolicyFactory NO_TAGS = new HtmlPolicyBuilder().toFactory();

    private interface StringRule {
        String apply(String s);
    }

    private static final StringRule ENCODE = new StringRule() {
        public String apply(String s) {
            return encodeForHTML(s);
        }
    };

    private static final StringRule STRIP = new StringRule() {
        public String apply(String s) {
            return stripForHTML(s);
        }
    };

    public static String encodeForHTML(String content) {
        return content == null ? null : Encode.forHtml(content);
    }

    public static String encodeForJavaScript(String content) {
        return content == null ? null : Encode.forJavaScript(content);
    }

    public static String getCleanHTML(String content) {
        return content == null ? null : RICH_TEXT.sanitize(content);
    }

    public static String stripForHTML(String content) {
        return content == null ? null : NO_TAGS.sanitize(content);
    }

    /**
     * Takes a JSON document and HTML-encodes every string value in it; keys stay as they are.
     * Content that is not JSON is encoded as a whole.
     */
    public static String encodeForJSON(String content) {
        return rewriteJSON(content, ENCODE, false);
    }

    /** Like encodeForJSON, but object keys are encoded too. */
    public static String encodeForJSONKV(String content) {
        return rewriteJSON(content, ENCODE, true);
    }

    /** Takes a JSON document and strips the HTML tags from every string value in it. */
    public static String stripForJSON(String content) {
        return rewriteJSON(content, STRIP, false);
    }

    /** Like stripForJSON, but object keys are stripped too. */
    public static String stripForJSONKV(String content) {
        return rewriteJSON(content, STRIP, true);
    }

    public static String encodeForURL(String content) {
        return content == null ? null : Encode.forUriComponent(content);
    }

    private static String rewriteJSON(String content, StringRule rule, boolean keysToo) {
        if (content == null) {
            return null;
        }
        Object json;
        try {
            json = JSON.parse(content, Feature.OrderedField, Feature.DisableSpecialKeyDetect);
        } catch (RuntimeException e) {
            return rule.apply(content);
        }
        if (!(json instanceof JSONObject) && !(json instanceof JSONArray)) {
            // a bare string, number or literal
            return rule.apply(content);
        }
        return JSON.toJSONString(rewrite(json, rule, keysToo), SerializerFeature.WriteMapNullValue,
                SerializerFeature.DisableCircularReferenceDetect);
    }

    private static Object rewrite(Object value, StringRule rule, boolean keysToo) {
        if (value instanceof String) {
            return rule.apply((String) value);
        }
        if (value instanceof JSONArray) {
            JSONArray out = new JSONArray();
            for (Object item : (JSONArray) value) {
                out.add(rewrite(item, rule, keysToo));
            }
            return out;
        }
        if (value instanceof JSONObject) {
            JSONObject out = new JSONObject(true);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                String key = String.valueOf(e.getKey());
                key = keysToo ? rule.apply(key) : key;
                out.put(key, rewrite(e.getValue(), rule, keysToo));
            }
            return out;
        }
        return value;
    }
}
