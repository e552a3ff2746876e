package com.ixnenex.droidutils;

public final class IntegerUtils {

    private IntegerUtils() {
    }

    /**
     * Negative, zero or positive as lhs is below, equal to or above rhs.
     */
    public static int compare(int lhs, int rhs) {
        return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
    }
}
