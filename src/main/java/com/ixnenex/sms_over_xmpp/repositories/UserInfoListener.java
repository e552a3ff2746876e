package com.ixnenex.sms_over_xmpp.repositories;

import com.ixnenex.sms_over_xmpp.models.XmppUserInfo;

/**
 * Told the current user info on registration and on every change; null when there is none.
 */
public interface UserInfoListener {
    void onNewUserInfo(XmppUserInfo userInfo);
}
