/*
 * Checks two kinds of session upkeep for a signed-in user under Robolectric. First, an API call
 * made with an expired access token still returns the user, and both the stored access token and
 * the refresh token are replaced. Second, signing out of Firebase Auth alone leads to a new
 * Firebase sign-in as the same user, and the user-info listener is attached again. A lastLogin
 * value written straight into the database must then reach that listener exactly once.
 */
package com.ixnenex.sms_over_xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.google.firebase.auth.FirebaseAuth;
import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.sms_over_xmpp.host.Host;
import com.ixnenex.sms_over_xmpp.host.PhoneHost;
import com.ixnenex.sms_over_xmpp.host.ScreenHost;
import com.ixnenex.sms_over_xmpp.models.XmppUserInfo;
import com.ixnenex.sms_over_xmpp.repositories.XmppUserInfoRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** J42: MDRSTokenAuthenticator renews an expired token; FirebaseClient renews a dropped database session. */
@RunWith(RobolectricTestRunner.class)
public class SessionUpkeepTest {

    @Test
    public void anExpiredTokenIsRenewedAndADroppedSessionSignsInAgainWithItsListeners() throws Exception {
        Host.awaitAppInitialized();
        Host.signIn("hank", "hank@example.com", "secret7");

        // a 401 for the expired token: renewed through auth/generate_access_token/, the call retried
        String expired = Host.server().issueExpiredToken("hank");
        // The expired token is stored as the current one, and the refresh token is read before the
        // call, so the two inequality checks below can show that the renewal replaced both.
        MDRSAuthPreferences.Instance.setAuthToken(expired);
        String refreshToken = MDRSAuthPreferences.Instance.getRefreshToken();
        // The expired token is passed explicitly; getting back a body with username hank shows the
        // call succeeded after the renewal instead of ending on the 401.
        assertEquals("hank", AppDelegateBase.getInstance().getMdrsCommonsApi().getSelfUser(expired).execute().body().getResult().getUsername());
        assertNotEquals(expired, MDRSAuthPreferences.Instance.getAuthToken());
        assertNotEquals(refreshToken, MDRSAuthPreferences.Instance.getRefreshToken());

        // the database session drops while the user is still signed in to the app
        final List<XmppUserInfo> heard = new ArrayList<>();
        XmppUserInfoRepository.Instance.registerUserInfoListener(heard::add);
        Host.idleMainLooper();
        // Idling first lets the listener receive the value for the current state, and clearing
        // afterwards means the await below only passes on a value delivered after the sign-out.
        heard.clear();
        refreshToken = MDRSAuthPreferences.Instance.getRefreshToken();
        // Only the Firebase Auth session is dropped here; the app's stored tokens stay in place.
        FirebaseAuth.getInstance().signOut();
        ScreenHost.await(() -> !heard.isEmpty(), "the listener attached again after the new sign-in");
        assertEquals("hank", FirebaseAuth.getInstance().getCurrentUser().getUid());
        // A changed refresh token shows the new Firebase sign-in was obtained by renewing through
        // the stored refresh token.
        assertNotEquals(refreshToken, MDRSAuthPreferences.Instance.getRefreshToken()); // renewed through the refresh token

        heard.clear();
        PhoneHost.db("xmpp_user_info/desksms/hank/lastLogin").setValue(42L);
        ScreenHost.await(() -> !heard.isEmpty(), "the new lastLogin heard");
        Host.idleMainLooper();
        // Exactly one entry after idling means the listener is attached once; a registration
        // surviving from before the sign-out would deliver the 42 a second time.
        assertEquals(1, heard.size());
        assertEquals(42L, heard.get(0).getLastLogin());
    }
}
