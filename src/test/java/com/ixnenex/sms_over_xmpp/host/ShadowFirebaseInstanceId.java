package com.ixnenex.sms_over_xmpp.host;

import com.google.firebase.iid.FirebaseInstanceId;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Host part: the FCM token that Play services hold for this phone (none on a Robolectric phone). */
@Implements(FirebaseInstanceId.class)
public class ShadowFirebaseInstanceId {
    public static final String TOKEN = "fcm-token-of-this-phone";

    @Implementation
    protected String getToken() {
        return TOKEN;
    }
}
