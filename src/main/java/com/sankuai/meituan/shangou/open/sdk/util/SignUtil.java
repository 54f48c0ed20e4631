package com.sankuai.meituan.shangou.open.sdk.util;

import org.apache.commons.codec.digest.DigestUtils;

import java.nio.charset.StandardCharsets;

public class SignUtil {

    private SignUtil() {
    }

    /**
     * The sig of a call: lower-case hex MD5 of the UTF-8 bytes of the string built by
     * URLFactory.genUrlForGenSig.
     */
    public static String genSig(String urlForGenSig) {
        // Always 32 hex characters. Any change in the order or encoding of the input string
        // changes the sig.
        return DigestUtils.md5Hex(urlForGenSig.getBytes(StandardCharsets.UTF_8));
    }
}
