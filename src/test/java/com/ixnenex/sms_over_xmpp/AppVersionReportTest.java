/*
 * Checks that UserProvider.updateAndroidAppVersion writes the app version to the server only when
 * it differs from the version that LocalPreferences records as last reported.
 */
package com.ixnenex.sms_over_xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixnenex.sms_over_xmpp.core.LocalPreferences;
import com.ixnenex.sms_over_xmpp.core.UserProvider;
import com.ixnenex.sms_over_xmpp.host.Host;
import com.ixnenex.sms_over_xmpp.host.PhoneHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J40: the app version goes to xmpp_user_info when it differs from the last one reported. */
@RunWith(RobolectricTestRunner.class)
public class AppVersionReportTest {

    private static final String VERSION = "xmpp_user_info/desksms/fred/android_app_version";

    @Test
    public void theVersionIsReportedOnlyWhenItChanged() throws Exception {
        Host.awaitAppInitialized();
        Host.signIn("fred", "fred@example.com", "secret5");
        // Signing in already reported the version, so both the server and the local record hold
        // 100.
        assertEquals("100", PhoneHost.dbValue(VERSION));
        assertEquals(100, LocalPreferences.Instance.getServerClientAppVersion());

        // With the server value cleared but the local record still at 100, the call sees no change
        // and writes nothing.
        PhoneHost.db(VERSION).setValue(null);
        UserProvider.updateAndroidAppVersion();
        assertNull(PhoneHost.dbValue(VERSION));

        // Lowering the local record to 99 makes the versions differ, so the call writes 100 again.
        LocalPreferences.Instance.setServerClientAppVersion(99);
        UserProvider.updateAndroidAppVersion();
        assertEquals("100", PhoneHost.dbValue(VERSION));
    }
}
