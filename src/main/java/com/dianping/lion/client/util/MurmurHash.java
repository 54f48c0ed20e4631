package com.dianping.lion.client.util;

import java.nio.charset.StandardCharsets;

import com.google.common.hash.Hashing;

public class MurmurHash {

    /**
     * 64 bits of MurmurHash3 (x64, 128-bit variant, seed 0) of the UTF-8 bytes; the node ring folds
     * and truncates it to 32 bits.
     */
    public static long hash(String key) {
        return Hashing.murmur3_128().hashString(key, StandardCharsets.UTF_8).asLong();
    }

}
