/*
 * Checks what a password sign-in leaves behind. The test first seeds old data under six per-user
 * nodes and two push registrations, one of device type 0 and one of type 1, and then signs in. It
 * expects stored auth and refresh tokens and email, and a Firebase user whose uid is the user
 * name. It also expects the type-1 registration kept beside a new one carrying the shadowed push
 * token, the MMS settings looked up for the phone, and every seeded node wiped.
 */
package com.ixnenex.sms_over_xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.google.firebase.auth.FirebaseAuth;
import com.ixnenex.droidutils.MapBuilder;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.phone.mms.MMSApnSettings;
import com.ixnenex.sms_over_xmpp.core.LocalPreferences;
import com.ixnenex.sms_over_xmpp.host.Host;
import com.ixnenex.sms_over_xmpp.host.PhoneHost;
import com.ixnenex.sms_over_xmpp.host.ShadowFirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

/** J7: UserProvider.handleLogin finalises a login. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFirebaseInstanceId.class)
public class LoginFinalisationTest {

    /**
     * Per-user nodes that the sign-in must clear; each is seeded with a child C1 and must read as
     * null afterwards.
     */
    private static final String[] REMOTE_DATA = {"conversations", "messages", "conversation_message_map",
            "xmppresource_sync_info", "send_sms_tasks", "group_conversation_names"};

    @Test
    public void loginStoresTokensSignsInReplacesPushRegistrationsSetsTheApnAndWipesRemoteData() throws Exception {
        Host.awaitAppInitialized();
        PhoneHost.setPhone(null, "310260");
        for (String node : REMOTE_DATA) {
            PhoneHost.db(node + "/desksms/dave/C1").setValue("old");
        }
        // The old-phone entry must be gone after sign-in, while the desktop entry is kept.
        PhoneHost.db("push_registrations/desksms/dave/old-phone").setValue(MapBuilder.newInstance().add("id", "old-phone").add("deviceType", 0).build());
        PhoneHost.db("push_registrations/desksms/dave/desktop").setValue(MapBuilder.newInstance().add("id", "desktop").add("deviceType", 1).build());

        Host.signIn("dave", "dave@example.com", "secret3");

        assertNotNull(MDRSAuthPreferences.Instance.getAuthToken());
        assertNotNull(MDRSAuthPreferences.Instance.getRefreshToken());
        assertEquals("dave@example.com", MDRSAuthPreferences.Instance.getEmail());
        assertEquals("dave", FirebaseAuth.getInstance().getCurrentUser().getUid());

        Map<?, ?> registrations = (Map<?, ?>) PhoneHost.dbValue("push_registrations/desksms/dave");
        // The new registration is keyed by the id stored locally, which is how it is found among
        // the two.
        String id = LocalPreferences.Instance.getServerPushRegistrationId();
        // Two entries remain: the kept desktop entry and the single new one.
        assertEquals(2, registrations.size());
        assertNotNull(registrations.get("desktop"));
        assertEquals(ShadowFirebaseInstanceId.TOKEN, ((Map<?, ?>) registrations.get(id)).get("token"));

        assertEquals("http://mmsc.example.net/mms", MMSApnSettings.Instance.getMMSC());
        assertEquals("10.0.0.10", MMSApnSettings.Instance.getProxy());
        assertEquals(8080, MMSApnSettings.Instance.getProxyPort());
        for (String node : REMOTE_DATA) {
            // The node's name is the assertion message, so a failure says which node was not
            // cleared.
            assertNull(node, PhoneHost.dbValue(node + "/desksms/dave"));
        }
    }
}
