package com.ixnenex.sms_over_xmpp.models;

/**
 * What the XMPP side records about the user at xmpp_user_info/desksms/<user>, read by bean
 * mapping. lastLogin is 0 until the user has connected.
 */
public class XmppUserInfo {
    private long lastLogin;

    public XmppUserInfo() {
    }

    public long getLastLogin() {
        return lastLogin;
    }

    public void setLastLogin(long lastLogin) {
        this.lastLogin = lastLogin;
    }
}
