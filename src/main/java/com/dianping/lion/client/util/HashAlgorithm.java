package com.dianping.lion.client.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashAlgorithm {

    /**
     * MD5 digest (16 bytes) of the UTF-8 bytes of the value.
     */
    public static byte[] computeMd5(String value) {
        try {
            // The digest is always 16 bytes. A null value throws NullPointerException.
            return MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

}
