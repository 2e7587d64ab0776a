package com.telvofen.time.core.utils;

/**
 * Builds hash codes field by field, as EqualsUtil compares them.
 */
public final class HashCodeUtil {

    private static final int ODD_PRIME = 37;

    private HashCodeUtil() {
    }

    /**
     * Example: hash(17, 5) = 37 * 17 + 5 = 634. Large values wrap around in int arithmetic.
     */
    public static int hash(int seed, int value) {
        return ODD_PRIME * seed + value;
    }
}
