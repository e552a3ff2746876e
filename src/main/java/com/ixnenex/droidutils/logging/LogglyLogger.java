/*
 * Logger that forwards messages to Timber, prefixing each one with the user id, name and email. It
 * does so only while an enabled flag, kept in a private SharedPreferences file named after TAG, is
 * true, and that flag defaults to false. User info sits in static fields, so every instance shares
 * the last values set. The preferences are opened during class initialization, which needs
 * AppDelegateBase.getInstance() to be ready.
 */
package com.ixnenex.droidutils.logging;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixnenex.droidutils.AppDelegateBase;

import timber.log.Timber;

public class LogglyLogger implements Logger {

    private static final String TAG = "LogglyLogger";
    private static String mUserId;
    private static String mUsername;
    private static String mEmail;

    public LogglyLogger() {
    }

    @Override
    public void setUserInfo(String id, String username, String email) {
        this.mUserId = id;
        this.mUsername = username;
        this.mEmail = email;
    }

    private String getUserInfo() {
        // Unset fields print as the text null, e.g. null/null/null before the message.
        return mUserId + "/" + mUsername + "/" + mEmail;
    }

    @Override
    public void d(Object message) {
        if (isEnabled()) {
            Timber.d(getUserInfo() + " " + message.toString());
        }
    }

    @Override
    public void i(Object message) {
        if (isEnabled()) {
            Timber.i(getUserInfo() + " " + message.toString());
        }
    }

    @Override
    public void w(Object message) {
        if (isEnabled()) {
            Timber.w(getUserInfo() + " " + message.toString());
        }
    }

    @Override
    public void e(Throwable e) {
        if (isEnabled()) {
            // Timber receives the throwable as well, so the stack trace is attached alongside the
            // repeated toString() text.
            Timber.e(e, getUserInfo() + " " + e.toString());
        }
    }

    private static SharedPreferences mSharedPreferences =
            AppDelegateBase.getInstance().getSharedPreferences(
                    TAG, Context.MODE_PRIVATE);

    /**
     * commit() writes to disk synchronously on the calling thread before returning.
     */
    public static void setEnabled(boolean enabled) {
        mSharedPreferences
                .edit()
                .putBoolean("enabled", enabled)
                .commit();
    }

    public static boolean isEnabled() {
        return mSharedPreferences.getBoolean("enabled", false);
    }
}
