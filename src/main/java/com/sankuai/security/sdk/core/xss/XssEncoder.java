package com.sankuai.security.sdk.core.xss;

/**
 * Encodes every character, letters and digits included, as a JavaScript unicode escape.
 */
public class XssEncoder {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String encodeForJavaScript(String content) {
        if (content == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(content.length() * 6);
        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);
            sb.append("\\u").append(HEX[(c >> 12) & 0xf]).append(HEX[(c >> 8) & 0xf])
                    .append(HEX[(c >> 4) & 0xf]).append(HEX[c & 0xf]);
        }
        return sb.toString();
    }
}
