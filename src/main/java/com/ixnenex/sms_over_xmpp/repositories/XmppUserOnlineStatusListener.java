/*
 * Callback for changes in whether the user's XMPP side is online.
 */
package com.ixnenex.sms_over_xmpp.repositories;

public interface XmppUserOnlineStatusListener {
    void onXmppUserOnlineStatusChanged(boolean isOnline);
}
