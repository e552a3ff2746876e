/*
 * Logger that records messages as Crashlytics log lines, tagged and given the matching
 * android.util.Log priority, and sets the Crashlytics user identity from setUserInfo. Errors are
 * always logged as text but are reported as non-fatal exceptions only when they are not
 * host-lookup or connection failures.
 */
package com.ixnenex.droidutils.logging;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.net.ConnectException;
import java.net.UnknownHostException;

public class CrashlyticsLogger implements Logger{

    private String tag;

    public CrashlyticsLogger(String tag){
        this.tag = tag;
    }

    @Override
    public void setUserInfo(String id, String username, String email) {
        Crashlytics.setUserIdentifier(id);
        Crashlytics.setUserName(username);
        Crashlytics.setUserEmail(email);
    }

    @Override
    public void d(Object message) {
        Crashlytics.log(Log.DEBUG, tag, message.toString());
    }

    @Override
    public void i(Object message) {
        Crashlytics.log(Log.INFO, tag, message.toString());
    }

    @Override
    public void w(Object message) {
        Crashlytics.log(Log.WARN, tag, message.toString());
    }

    @Override
    public void e(Throwable e) {
        Crashlytics.log(Log.ERROR, tag, e.toString());
        // UnknownHostException and ConnectException, including their subclasses, get only the log
        // line above.
        if (!(e instanceof UnknownHostException) && !(e instanceof ConnectException))
        {
            Crashlytics.logException(e);
        }
    }
}
