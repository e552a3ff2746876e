/*
 * A Robolectric test that the push token is registered on the server at sign-in and that a new
 * token delivered through firebase-iid replaces it under the same registration id. The shadowed
 * instance id supplies a fixed token, and the registration is read back under the id kept in local
 * preferences.
 */
package com.ixnenex.sms_over_xmpp;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdReceiver;
import com.ixnenex.sms_over_xmpp.core.LocalPreferences;
import com.ixnenex.sms_over_xmpp.host.Host;
import com.ixnenex.sms_over_xmpp.host.PhoneHost;
import com.ixnenex.sms_over_xmpp.host.ShadowFirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;

/** J39: the token at login and each new token that FCM delivers reach push_registrations through PushRegistrationProvider. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFirebaseInstanceId.class)
public class PushTokenRegistrationTest {

    @Test
    public void theLoginTokenIsRegisteredAndANewTokenReplacesItUnderTheSameId() throws Exception {
        Host.awaitAppInitialized();
        Host.signIn("erin", "erin@example.com", "secret4");
        // The id kept in local preferences is the key of this device's entry under
        // push_registrations.
        String id = LocalPreferences.Instance.getServerPushRegistrationId();
        Map<?, ?> registration = (Map<?, ?>) PhoneHost.dbValue("push_registrations/desksms/erin/" + id);
        assertEquals(ShadowFirebaseInstanceId.TOKEN, registration.get("token"));
        assertEquals("google_cloud_messaging", registration.get("provider"));
        // The test's sign-in registers with deviceType 0.
        assertEquals(0L, registration.get("deviceType"));

        // firebase-iid hands a new token to its receiver as it does once Play services give one.
        Application app = RuntimeEnvironment.getApplication();
        // The outer intent carries the NEW_TOKEN intent in a wrapped_intent extra, which is how
        // the receiver gets the new token here.
        PhoneHost.deliverFcm(new Intent(app, FirebaseInstanceIdReceiver.class).setAction("com.google.firebase.MESSAGING_EVENT")
                .putExtra("wrapped_intent", new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "refreshed-token")));

        Map<?, ?> registrations = (Map<?, ?>) PhoneHost.dbValue("push_registrations/desksms/erin");
        // Still one entry after the refresh: the new token overwrote the old one rather than
        // adding a second registration.
        assertEquals(1, registrations.size());
        assertEquals("refreshed-token", ((Map<?, ?>) registrations.get(id)).get("token"));
    }
}
