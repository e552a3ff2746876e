package com.ixnenex.sms_over_xmpp;

import static org.junit.Assert.assertEquals;

import com.ixnenex.sms_over_xmpp.core.LocalPreferences;
import com.ixnenex.sms_over_xmpp.host.Host;
import com.ixnenex.sms_over_xmpp.host.PhoneHost;
import com.ixnenex.sms_over_xmpp.host.ShadowFirebaseInstanceId;
import com.ixnenex.sms_over_xmpp.services.MyFirebaseInstanceIDService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

/** J39: the token at login and each new token from FCM reach push_registrations through PushRegistrationProvider. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFirebaseInstanceId.class)
public class PushTokenRegistrationTest {

    @Test
    public void theLoginTokenIsRegisteredAndANewTokenReplacesItUnderTheSameId() throws Exception {
        Host.awaitAppInitialized();
        Host.signIn("erin", "erin@example.com", "secret4");
        String id = LocalPreferences.Instance.getServerPushRegistrationId();
        Map<?, ?> registration = (Map<?, ?>) PhoneHost.dbValue("push_registrations/desksms/erin/" + id);
        assertEquals(ShadowFirebaseInstanceId.TOKEN, registration.get("token"));
        assertEquals("google_cloud_messaging", registration.get("provider"));
        assertEquals(0L, registration.get("deviceType"));

        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onNewToken("refreshed-token");

        Map<?, ?> registrations = (Map<?, ?>) PhoneHost.dbValue("push_registrations/desksms/erin");
        assertEquals(1, registrations.size());
        assertEquals("refreshed-token", ((Map<?, ?>) registrations.get(id)).get("token"));
    }
}
