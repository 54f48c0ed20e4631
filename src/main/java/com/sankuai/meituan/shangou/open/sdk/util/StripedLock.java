package com.sankuai.meituan.shangou.open.sdk.util;

/**
 * A fixed set of monitor objects; equal keys always get the same one, so callers synchronized on
 * it are kept apart per key without keeping one object per key forever.
 */
public class StripedLock<K> {

    private static final int STRIPES = 64;

    private final Object[] locks = new Object[STRIPES];

    public StripedLock() {
        for (int i = 0; i < STRIPES; i++) {
            locks[i] = new Object();
        }
    }

    public Object getLock(K key) {
        // A null key always maps to the stripe that a hash of 0 selects.
        int hash = key == null ? 0 : key.hashCode();
        // Folds the high bits into the low ones, so hashes differing only in high bits still
        // spread across stripes.
        hash ^= hash >>> 16;
        // Clearing the sign bit keeps the index non-negative. Unequal keys may share a stripe and
        // then block each other.
        return locks[(hash & Integer.MAX_VALUE) % STRIPES];
    }
}
