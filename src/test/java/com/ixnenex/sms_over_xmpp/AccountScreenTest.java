/*
 * Robolectric tests of the account screen that SetupHost opens for a signed-in user. They cover
 * what it shows, where its buttons lead, when its upgrade entry appears, and how its setup gate
 * chooses between the exemption request, the permissions request and the initial sync.
 * startedServices drains the started-service queue, so each call sees only the starts since the
 * previous one. The @Before method calls it once to discard the starts caused by signing in.
 */
package com.ixnenex.sms_over_xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.api.mdrscommons.Payment;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.ui.FragmentContainerActivity;
import com.ixnenex.droidutils.ui.fragments.DozeModeWhitelistRequestFragment;
import com.ixnenex.droidutils.ui.fragments.MDRSCommonsApiBillingFragment;
import com.ixnenex.sms_over_xmpp.core.LocalPreferences;
import com.ixnenex.sms_over_xmpp.host.Host;
import com.ixnenex.sms_over_xmpp.host.PhoneHost;
import com.ixnenex.sms_over_xmpp.host.ScreenHost;
import com.ixnenex.sms_over_xmpp.host.SetupHost;
import com.ixnenex.sms_over_xmpp.services.TaskIntentService;
import com.ixnenex.sms_over_xmpp.ui.fragments.RequestPermissionsFragment;
import com.ixnenex.sms_over_xmpp.ui.fragments.SettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/** J9 the account screen and its upgrade entry, J10 its setup gate and the one-time initial sync. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreenTest {

    @Before
    public void signedIn() throws Exception {
        Host.awaitAppInitialized();
        Host.signIn("alice", "alice@example.com", "secret1");
        startedServices();
    }

    /** The service starts asked for since the last call, as "Service action". */
    private static List<String> startedServices() {
        List<String> started = new ArrayList<>();
        // getNextStartedService removes the intent it returns, so the loop empties the queue and
        // an immediate second call yields an empty list.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (intent.getComponent() != null) { // not Play services' own
                // Keeps the class name after the last dot plus the action. For example, a
                // TaskIntentService intent with action sync_messages becomes "TaskIntentService
                // sync_messages"; a missing action prints as null.
                started.add(intent.getComponent().getShortClassName().replaceAll(".*\\.", "") + " " + intent.getAction());
            }
        }
        return started;
    }

    private static String nextScreen(ActivityController<FragmentContainerActivity> screen) {
        Intent next = shadowOf(screen.get()).getNextStartedActivity();
        // Null when the screen started nothing; otherwise the fragment name that
        // ScreenHost.fragmentOf reads from the started intent.
        return next == null ? null : ScreenHost.fragmentOf(next);
    }

    private static String text(FragmentContainerActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheAccountTheRunningTaskAndTheConnectionAndOpensTheSettings() throws Exception {
        // true opens the screen as on a phone already set up; with false the gate first sends the
        // user to the exemption request, as the last test shows.
        FragmentContainerActivity screen = SetupHost.openAccountScreen(true).get();
        assertEquals(AppDelegateBase.getInstance().getMdrsApplication().getDisplayName(), screen.getSupportActionBar().getTitle());
        assertEquals("alice@example.com", text(screen, R.id.usernameText));
        View task = screen.findViewById(R.id.current_task_service_status_layout);
        View waiting = screen.findViewById(R.id.waiting_for_connect_layout);
        assertEquals(View.GONE, task.getVisibility());
        assertEquals(View.VISIBLE, waiting.getVisibility());

        // A message sync runs (as the screen starts one): its action shows until the service ends.
        Intent sync = new Intent(screen, TaskIntentService.class).setAction("sync_messages");
        ServiceController<TaskIntentService> service = Robolectric.buildService(TaskIntentService.class, sync).create();
        // onHandleIntent is protected, so it is called by reflection, on a worker thread as the
        // IntentService would run it; the panel shows while the service is still alive.
        Host.onWorkerThread(() -> ReflectionHelpers.callInstanceMethod(service.get(), "onHandleIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, sync)));
        assertEquals(View.VISIBLE, task.getVisibility());
        assertEquals("Syncing text messages", text(screen, R.id.current_task_service_action_title));
        // Destroying the service ends the task; idling the main looper lets the screen handle that
        // and hide the panel.
        service.destroy();
        Host.idleMainLooper();
        assertEquals(View.GONE, task.getVisibility());

        // An XMPP client coming online for the user hides the waiting panel once the main looper
        // runs the update.
        PhoneHost.xmppOnline("alice", "laptop");
        Host.idleMainLooper();
        assertEquals(View.GONE, waiting.getVisibility());

        screen.findViewById(R.id.settings_button).performClick();
        assertEquals(SettingsFragment.class.getName(), ScreenHost.fragmentOf(shadowOf(screen).getNextStartedActivity()));
        shadowOf(screen).clickMenuItem(R.id.action_setttings);
        assertEquals(SettingsFragment.class.getName(), ScreenHost.fragmentOf(shadowOf(screen).getNextStartedActivity()));
    }

    /** The user comes back to the screen; returns once the threads that its refresh started have ended. */
    private static void returnToAndAwaitRefresh(ActivityController<FragmentContainerActivity> account) throws InterruptedException {
        // A snapshot of the live threads lets the loop below pick out only those the refresh
        // started.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        SetupHost.returnTo(account);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) { // the screen's own, unnamed
                // Joining each one, with a 30 second cap, lets the refresh finish before the
                // assertion; idling the main looper then applies its results to the views.
                thread.join(30000);
            }
        }
        Host.idleMainLooper();
    }

    @Test
    public void theUpgradeEntryShowsOnlyForAnAccountWithoutPaymentsAndOpensTheBillingScreen() throws Exception {
        ActivityController<FragmentContainerActivity> account = SetupHost.openAccountScreen(true);
        View upgrade = account.get().findViewById(R.id.upgradeToProLayout);
        // The entry appears only after the screen learns that the account has no payments, which
        // happens off the main thread, so the test polls for it.
        ScreenHost.await(() -> upgrade.getVisibility() == View.VISIBLE, "the upgrade entry");
        upgrade.performClick();
        assertEquals(MDRSCommonsApiBillingFragment.class.getName(), nextScreen(account));

        Payment payment = new Payment();
        payment.setBillingSku("desksms_pro_lifetime");
        // The payment is saved on the server directly; returning to the screen then checks that
        // its refresh hides the entry.
        AppDelegateBase.getInstance().getMdrsCommonsApi().savePayment(MDRSAuthPreferences.Instance.getAuthToken(), payment).execute();
        returnToAndAwaitRefresh(account);
        assertEquals(View.GONE, upgrade.getVisibility());
    }

    @Test
    public void onASetUpPhoneTheInitialSyncStartsOnce() {
        ActivityController<FragmentContainerActivity> account = SetupHost.openAccountScreen(true);
        // On first open, a set-up phone starts these four services in this order and marks the
        // initial sync complete.
        assertEquals(Arrays.asList("TaskIntentService upload_contact_pictures_task", "ContactPictureSyncIntentService null",
                "SmsContentObserverService null", "TaskIntentService sync_messages"), startedServices());
        assertTrue(LocalPreferences.Instance.initialSyncComplete());
        assertNull(nextScreen(account));

        SetupHost.returnTo(account);
        // A later return starts nothing, because the initial sync is already marked complete.
        assertTrue(startedServices().isEmpty());
        assertNull(nextScreen(account));
    }

    @Test
    public void theGateAsksForTheExemptionBeforeThePermissionsAndSyncsOnlyAfterBoth() {
        ActivityController<FragmentContainerActivity> account = SetupHost.openAccountScreen(false);
        assertEquals(DozeModeWhitelistRequestFragment.class.getName(), nextScreen(account));

        // Granting the exemption moves the gate on to the permissions request; until that is
        // granted, no service starts and the initial sync stays incomplete.
        SetupHost.batteryOptimisation(true);
        SetupHost.returnTo(account);
        assertEquals(RequestPermissionsFragment.class.getName(), nextScreen(account));
        assertTrue(startedServices().isEmpty());
        assertFalse(LocalPreferences.Instance.initialSyncComplete());
    }
}
