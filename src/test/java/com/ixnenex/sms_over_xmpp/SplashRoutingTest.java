/*
 * Launches SplashActivity and checks where it routes after start-up: to the welcome slider when no
 * user is stored, and to the account screen when one is. When the configured application reports a
 * newer published version or cannot reach its server, a dialog shows instead and nothing is
 * started. launch sets up the activity, then waits for the start-up event, because routing only
 * happens after that event.
 */
package com.ixnenex.sms_over_xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;

import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.sms_over_xmpp.host.Host;
import com.ixnenex.sms_over_xmpp.host.HostAppDelegate;
import com.ixnenex.sms_over_xmpp.host.ScreenHost;
import com.ixnenex.sms_over_xmpp.ui.SplashActivity;
import com.ixnenex.sms_over_xmpp.ui.fragments.AccountFragment;
import com.ixnenex.sms_over_xmpp.ui.fragments.WelcomeSliderFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** J2: the launcher routes once the app is initialised. */
@RunWith(RobolectricTestRunner.class)
public class SplashRoutingTest {

    private SplashActivity launch() {
        // Setup comes before the wait, so the assertions run after the start-up event has been
        // delivered to a live activity.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Host.awaitAppInitialized();
        return splash;
    }

    @Test
    public void withNoStoredUserTheWelcomeSliderOpens() {
        SplashActivity splash = launch();
        assertEquals(WelcomeSliderFragment.class.getName(), ScreenHost.fragmentOf(shadowOf(splash).getNextStartedActivity()));
        // Routing to the slider also finishes the splash.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withAStoredUserTheAccountScreenOpens() {
        // A stored user name is enough to choose the account route.
        MDRSAuthPreferences.Instance.setUserName("alice");
        SplashActivity splash = launch();
        assertEquals(AccountFragment.class.getName(), ScreenHost.fragmentOf(shadowOf(splash).getNextStartedActivity()));
    }

    @Test
    @Config(application = HostAppDelegate.NewerVersionPublished.class)
    public void aNewerPublishedVersionAsksForTheUpgradeAndDoesNotRoute() {
        SplashActivity splash = launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // While the upgrade dialog shows, the splash neither starts a screen nor finishes.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
    }

    @Test
    @Config(application = HostAppDelegate.ServerDown.class)
    public void withoutAnAppConfigTheErrorDialogShows() {
        SplashActivity splash = launch();
        // Without an app config the splash stays and only the error dialog shows.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
