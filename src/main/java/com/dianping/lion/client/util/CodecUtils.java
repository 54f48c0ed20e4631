package com.dianping.lion.client.util;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;

public class CodecUtils {

    /**
     * Base64 of the UTF-8 bytes, so a secret value is not stored on disk as plain text; should the
     * encoding fail, the value is returned as it is.
     */
    public static String tryEncode(String value) {
        // Null stays null and is never encoded.
        if (value == null) {
            return null;
        }
        try {
            // For example, "abc" becomes "YWJj" and "ab" becomes "YWI=".
            return Base64.encodeBase64String(value.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            // The caller cannot tell from the result whether encoding happened.
            return value;
        }
    }

}
