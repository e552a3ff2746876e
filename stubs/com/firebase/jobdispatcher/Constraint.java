// Stand-in for firebase-jobdispatcher (not served in a usable form): the members this project calls, written from its callers.
package com.firebase.jobdispatcher;

/**
 * Conditions a job waits for before it runs.
 */
public final class Constraint {
    /** The job runs only while some network connection is up. */
    public static final int ON_ANY_NETWORK = 2;

    private Constraint() {
    }
}
