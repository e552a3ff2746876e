/*
 * Checks where the library's splash activity sends the user: with no stored user name it starts
 * the welcome activity, and once a user name is stored it starts the app's setup splash activity.
 */
package com.ixnenex.sms_over_xmpp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.ui.MDRSSplashActivity;
import com.ixnenex.sms_over_xmpp.host.Host;
import com.ixnenex.sms_over_xmpp.ui.SplashActivity;
import com.ixnenex.sms_over_xmpp.ui.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J43: the library's splash routes to the activities the app names. */
@RunWith(RobolectricTestRunner.class)
public class LibrarySplashTest {

    private String routeFromLibrarySplash() {
        // A fresh splash is built and set up on each call, so a second call routes again using
        // whatever is stored by then.
        MDRSSplashActivity splash = Robolectric.buildActivity(MDRSSplashActivity.class).setup().get();
        // Initialisation is awaited after setup and before reading the started activity, so the
        // routing has happened by the time it is read.
        Host.awaitAppInitialized();
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void routesToTheWelcomeActivityOrWithAStoredUserToTheSetupActivity() {
        assertEquals(WelcomeActivity.class.getName(), routeFromLibrarySplash());

        // Only a user name is stored, with no tokens, and that alone changes the route.
        MDRSAuthPreferences.Instance.setUserName("alice");
        assertEquals(SplashActivity.class.getName(), routeFromLibrarySplash());
    }
}
