package com.ixnenex.droidutils;

public final class LongUtils {

    private LongUtils() {
    }

    /**
     * Negative, zero or positive as lhs is below, equal to or above rhs.
     */
    public static int compare(long lhs, long rhs) {
        return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
    }
}
