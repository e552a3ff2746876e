package com.ixnenex.droidutils;

public final class DateUtils {

    private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

    private DateUtils() {
    }

    /**
     * The time in milliseconds that lies the given number of whole days before millis.
     */
    public static long subtractDays(long millis, int days) {
        return millis - days * MILLIS_PER_DAY;
    }
}
