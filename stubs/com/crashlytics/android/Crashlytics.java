// Stand-in for Crashlytics (not served in a usable form): the members this project calls, written from its callers.
package com.crashlytics.android;

import android.util.Log;

/**
 * Crash-report logging without a crash-report server: everything goes to android.util.Log.
 */
public final class Crashlytics {
    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    /** Records a caught (non-fatal) exception. */
    public static void logException(Throwable throwable) {
        Log.e(TAG, "Non-fatal exception", throwable);
    }

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "User identifier: " + identifier);
    }

    public static void setUserName(String name) {
        Log.i(TAG, "User name: " + name);
    }

    public static void setUserEmail(String email) {
        Log.i(TAG, "User email: " + email);
    }
}
