/*
 * Puts a signed-in user's data in the database, the blob store and local preferences, then signs
 * out through two entry points and checks the same cleanup after each. signInWithRemoteData builds
 * the state, and assertSignedOutAndCleanedUp checks that gina's conversation and push nodes and
 * the uploaded blob are gone, auth is cleared, the initial-sync flag is reset while the last XMPP
 * online date is kept, the MMS APN settings are empty, and the observer service was stopped. One
 * test confirms the settings item's dialog; the other simulates a package update with no reported
 * version and runs the sign-out task that it queues.
 */
package com.ixnenex.sms_over_xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.ixnenex.droidutils.MapBuilder;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.aws.MDRSS3Utils;
import com.ixnenex.droidutils.phone.mms.MMSApnSettings;
import com.ixnenex.droidutils.ui.FragmentContainerActivity;
import com.ixnenex.sms_over_xmpp.core.LocalPreferences;
import com.ixnenex.sms_over_xmpp.host.Host;
import com.ixnenex.sms_over_xmpp.host.PhoneHost;
import com.ixnenex.sms_over_xmpp.host.ScreenHost;
import com.ixnenex.sms_over_xmpp.receivers.PackageReplacedReceiver;
import com.ixnenex.sms_over_xmpp.services.SmsContentObserverService;
import com.ixnenex.sms_over_xmpp.services.SyncGcmTaskService;
import com.ixnenex.sms_over_xmpp.services.TaskIntentService;
import com.ixnenex.sms_over_xmpp.ui.SplashActivity;
import com.ixnenex.sms_over_xmpp.ui.fragments.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** J41: sign out from the settings item and after an update with no reported version. */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest {

    /**
     * Builds the state sign-out must remove: conversation and push-registration nodes under gina,
     * an uploaded blob, and two local preferences.
     */
    private static void signInWithRemoteData() throws Exception {
        Host.awaitAppInitialized();
        Host.signIn("gina", "gina@example.com", "secret6");
        PhoneHost.db("conversations/desksms/gina/C1").setValue("old");
        PhoneHost.db("push_registrations/desksms/gina/phone").setValue(MapBuilder.newInstance().add("id", "phone").add("deviceType", 0).build());
        // The upload blocks, so it runs on a worker thread while the main looper keeps delivering
        // the callbacks it waits for.
        Host.onWorkerThread(() -> {
            MDRSS3Utils.upload("gina-notes", "text/plain", "notes", false);
            return null;
        });
        // The distinct value 1234 lets the cleanup check show that sign-out keeps this date while
        // it clears the initial-sync flag.
        LocalPreferences.Instance.setLastXmppOnlineDate(1234L);
        LocalPreferences.Instance.setInitialSyncComplete(true);
    }

    private static void assertSignedOutAndCleanedUp() {
        assertFalse(MDRSAuthPreferences.Instance.isAuthenticated());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(PhoneHost.dbValue("conversations/desksms/gina"));
        assertNull(PhoneHost.dbValue("push_registrations/desksms/gina"));
        assertNull(Host.server().getBlob("gina-notes"));
        assertEquals(1234L, LocalPreferences.Instance.getLastXmppOnlineDate());
        assertFalse(LocalPreferences.Instance.initialSyncComplete());
        assertTrue(MMSApnSettings.Instance.isEmpty());
        // The observer service must be the next service stopped on the application.
        assertEquals(SmsContentObserverService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void theSettingsItemSignsOutCancelsJobsAndReturnsToTheSplash() throws Exception {
        signInWithRemoteData();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the scheduled sync stays pending, so the test can later check
        // that sign-out cancelled it.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SyncGcmTaskService.scheduleSyncMessages(); // waits for a network

        FragmentContainerActivity screen = ScreenHost.open(SettingsFragment.class, null);
        ScreenHost.tap(screen, "signout");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent splash = ScreenHost.awaitStartedActivity(screen);
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        // The splash is started with a cleared task, so no signed-in screen remains behind it.
        assertTrue((splash.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertSignedOutAndCleanedUp();
        // Restoring the network and idling a minute would let a pending job start; finding no sync
        // service started shows that sign-out cancelled it.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        assertNull(PhoneHost.nextStartedService(SyncGcmTaskService.class));
    }

    @Test
    public void anUpdateWithNoReportedVersionSignsOut() throws Exception {
        signInWithRemoteData();
        // With -1, the no-reported-version case, the package-replaced receiver queues a sign-out.
        LocalPreferences.Instance.setServerClientAppVersion(-1);

        new PackageReplacedReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // The receiver only queues the task; running it here performs the same cleanup as the
        // settings path.
        Intent signOut = PhoneHost.nextStartedService(TaskIntentService.class);
        assertEquals("user_sign_out", signOut.getAction());
        PhoneHost.run(signOut);

        assertSignedOutAndCleanedUp();
    }
}
