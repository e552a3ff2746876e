/*
 * Contract for XMPP user info, with a FirebaseXmppUserInfoRepository as the shared Instance. It
 * fetches the info as a Future and adds key-value entries. It also registers change listeners,
 * whose returned string id is what unregisterUserInfoListener takes.
 */
package com.ixnenex.sms_over_xmpp.repositories;

import com.ixnenex.sms_over_xmpp.models.XmppUserInfo;
import com.ixnenex.sms_over_xmpp.repositories.firebase.FirebaseXmppUserInfoRepository;

import java.util.concurrent.Future;

public interface XmppUserInfoRepository {
    XmppUserInfoRepository Instance = new FirebaseXmppUserInfoRepository();

    public Future<XmppUserInfo> getUserInfo();
    public String registerUserInfoListener(UserInfoListener userInfoListener);
    public void unregisterUserInfoListener(String userInfoChangedListenerId);
    /**
     * value is typed as Object, so the signature fixes no shape.
     */
    public void addUserInfo(String key, Object value);
}
