/*
 * Reports whether the user's XMPP side is online in one of two ways. isUserOnline answers once
 * through its Future; a registered XmppUserOnlineStatusListener keeps being told until its
 * returned id is passed back to unregister.
 */
package com.ixnenex.sms_over_xmpp.repositories;

import com.ixnenex.sms_over_xmpp.repositories.firebase.FirebaseXmppOnlineUsersRepository;

import java.util.concurrent.Future;

public interface XmppOnlineUsersRepository {
    /**
     * A single shared FirebaseXmppOnlineUsersRepository.
     */
    XmppOnlineUsersRepository Instance = new FirebaseXmppOnlineUsersRepository();

    public Future<Boolean> isUserOnline();
    /**
     * Returns an id to pass to unregisterUserOnlineStatusListener.
     */
    public String registerUserOnlineStatusListener(XmppUserOnlineStatusListener listener);
    public void unregisterUserOnlineStatusListener(String listenerId);
}
