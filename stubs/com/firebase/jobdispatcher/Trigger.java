// Stand-in for firebase-jobdispatcher (not served in a usable form): the members this project calls, written from its callers.
package com.firebase.jobdispatcher;

/**
 * When a job may run. The driver runs a job as soon as its window opens, windowStart seconds after
 * it is scheduled.
 */
public final class Trigger {
    final int windowStart;

    private Trigger(int windowStart) {
        this.windowStart = windowStart;
    }

    public static Trigger executionWindow(int windowStart, int windowEnd) {
        if (windowStart < 0 || windowEnd < windowStart)
            throw new IllegalArgumentException("Bad execution window: " + windowStart + ".." + windowEnd);
        return new Trigger(windowStart);
    }
}
