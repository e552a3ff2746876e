/*
 * Logger that passes every call to a CrashlyticsLogger and then a LogglyLogger, so both receive
 * the same user info, messages and throwables. The tag reaches only the Crashlytics side, because
 * LogglyLogger is built without one.
 */
package com.ixnenex.droidutils.logging;

public class CrashlyticsAndLogglyLogger implements Logger {

    private CrashlyticsLogger mCrashlyticsLogger;
    private LogglyLogger mLogglyLogger;

    public CrashlyticsAndLogglyLogger(String tag){
        mCrashlyticsLogger = new CrashlyticsLogger(tag);
        mLogglyLogger = new LogglyLogger();
    }

    @Override
    public void setUserInfo(String id, String username, String email) {
        mCrashlyticsLogger.setUserInfo(id, username, email);
        mLogglyLogger.setUserInfo(id, username, email);
    }

    @Override
    public void d(Object message) {
        mCrashlyticsLogger.d(message);
        mLogglyLogger.d(message);
    }

    @Override
    public void i(Object message) {
        mCrashlyticsLogger.i(message);
        mLogglyLogger.i(message);
    }

    @Override
    public void w(Object message) {
        mCrashlyticsLogger.w(message);
        mLogglyLogger.w(message);
    }

    @Override
    public void e(Throwable e) {
        // If the first logger throws, the exception propagates and the second logger is not
        // called.
        mCrashlyticsLogger.e(e);
        mLogglyLogger.e(e);
    }
}
