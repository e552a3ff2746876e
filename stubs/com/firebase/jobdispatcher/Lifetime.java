// Stand-in for firebase-jobdispatcher (not served in a usable form): the members this project calls, written from its callers.
package com.firebase.jobdispatcher;

/**
 * How long a scheduled job stays scheduled. This stand-in keeps jobs in memory, so no lifetime
 * outlasts the process.
 */
public final class Lifetime {
    public static final int FOREVER = 2;

    private Lifetime() {
    }
}
