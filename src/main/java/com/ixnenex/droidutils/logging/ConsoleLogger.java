/*
 * Logger that writes each message to Android logcat under the tag given at construction.
 * setUserInfo discards the user details and only writes a debug note, and errors are logged as the
 * text ExceptionUtils.getDetails builds.
 */
package com.ixnenex.droidutils.logging;

import android.util.Log;

import com.ixnenex.droidutils.ExceptionUtils;

public class ConsoleLogger implements Logger {

    private String tag;

    public ConsoleLogger(String tag){
        this.tag = tag;
    }

    @Override
    public void setUserInfo(String id, String username, String email) {
        Log.d(tag, "ignoring set user info intentionally..");
    }

    @Override
    public void d(Object message) {
        // Calling toString() means a null message throws NullPointerException rather than logging.
        Log.d(tag, message.toString());
    }

    @Override
    public void i(Object message) {
        Log.i(tag, message.toString());
    }

    @Override
    public void w(Object message) {
        Log.w(tag, message.toString());
    }


    @Override
    public void e(Throwable e) {
        Log.e(tag, ExceptionUtils.getDetails(e));
    }
}
