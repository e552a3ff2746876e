package com.ixnenex.droidutils.logging;

/**
 * Logging facade handed out by AppDelegateBase.getLogger(tag).
 */
public interface Logger {

    void setUserInfo(String id, String username, String email);

    void d(Object message);

    void i(Object message);

    void w(Object message);

    void e(Throwable e);
}
