/*
 * Exercises the app's settings list and the library's smaller settings list. For each it checks
 * the order of item tags, the screen or intent each tap produces and the dialogs some items raise.
 * It also checks how the message-sync choice changes what a forced sync writes to the database.
 * Before each test, setup initialises the app, keeps its config, signs in alice and installs a
 * billing service. Helpers turn a tap into the fragment class it launches, check a support email
 * intent and read the newest dialog's title.
 */
package com.ixnenex.sms_over_xmpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;

import androidx.appcompat.app.AlertDialog;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.api.mdrscommons.BillingSku;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApplication;
import com.ixnenex.droidutils.ui.FragmentContainerActivity;
import com.ixnenex.droidutils.ui.fragments.MDRSAppSettingsFragment;
import com.ixnenex.droidutils.ui.fragments.MDRSCommonsApiBillingFragment;
import com.ixnenex.droidutils.ui.fragments.MDRSRecommendedAppsFragment;
import com.ixnenex.droidutils.ui.fragments.ShareFragment;
import com.ixnenex.sms_over_xmpp.core.LocalPreferences;
import com.ixnenex.sms_over_xmpp.host.Host;
import com.ixnenex.sms_over_xmpp.host.PhoneHost;
import com.ixnenex.sms_over_xmpp.host.PlayStoreHost;
import com.ixnenex.sms_over_xmpp.host.ScreenHost;
import com.ixnenex.sms_over_xmpp.ui.fragments.ContactSyncFragment;
import com.ixnenex.sms_over_xmpp.ui.fragments.DebugInfoFragment;
import com.ixnenex.sms_over_xmpp.ui.fragments.InviteEmailFragment;
import com.ixnenex.sms_over_xmpp.ui.fragments.MMSSettingsFragment;
import com.ixnenex.sms_over_xmpp.ui.fragments.SettingsFragment;
import com.ixnenex.sms_over_xmpp.services.TaskIntentService;
import com.ixnenex.sms_over_xmpp.ui.fragments.TestSmsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import standin.playstore.PlayStoreBillingService;

/** J14 settings list, J15 its links, J18 message-sync item, J45 the library's settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Kept from setup so link assertions compare against the URLs the running app config holds
     * rather than literals.
     */
    private MDRSApplication config;

    @Before
    public void signedIn() throws Exception {
        Host.awaitAppInitialized();
        config = AppDelegateBase.getInstance().getMdrsApplication();
        Host.signIn("alice", "alice@example.com", "secret1");
        // Installed before any test runs, so the promo-code and restore-purchase flows find a
        // billing service.
        PlayStoreHost.install(new PlayStoreBillingService(RuntimeEnvironment.getApplication()));
    }

    /**
     * Taps the item with the given tag, takes the intent it starts and returns the name of the
     * fragment class that intent asks the container activity to show.
     */
    private static String tapForScreen(FragmentContainerActivity settings, String tag) {
        return ScreenHost.fragmentOf(ScreenHost.tapForIntent(settings, tag));
    }

    private static void assertWritesToSupport(Intent email) {
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // The array comparison requires exactly one recipient, so an added or missing address
        // fails as well as a wrong one.
        assertArrayEquals(new String[]{"support@desksms.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Help with DeskSMS", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    private static String latestDialogTitle() {
        // Robolectric tracks the most recently shown dialog; the cast assumes it is an AppCompat
        // AlertDialog, whose title lives in the alertTitle view.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((android.widget.TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void theSettingsListFollowsTheBuildFlagsAndEachItemLeadsToItsJob() {
        FragmentContainerActivity settings = ScreenHost.open(SettingsFragment.class, null);
        // The exact list, in order, reflects this build's flags; adding, removing or reordering an
        // item fails here before any tap is made.
        assertEquals(Arrays.asList("invite_email", "share", "faq", "review", "message_sync", "mms_settings", "contact_sync",
                "debuginfo", "receive_test_mms", "usepromo", "restorepurchase", "privacypolicy", "termsofservice",
                "contactus", "recommended_apps", "build_info", "signout"), ScreenHost.tags(settings));

        assertEquals(InviteEmailFragment.class.getName(), tapForScreen(settings, "invite_email"));
        assertEquals(ShareFragment.class.getName(), tapForScreen(settings, "share"));
        assertEquals(MMSSettingsFragment.class.getName(), tapForScreen(settings, "mms_settings"));
        assertEquals(ContactSyncFragment.class.getName(), tapForScreen(settings, "contact_sync"));
        assertEquals(DebugInfoFragment.class.getName(), tapForScreen(settings, "debuginfo"));
        assertEquals(TestSmsFragment.class.getName(), tapForScreen(settings, "receive_test_mms"));
        // The promo and sign-out items raise dialogs instead of starting screens, so they are
        // checked by the dialog title.
        ScreenHost.tap(settings, "usepromo");
        assertEquals("Enter promo code", latestDialogTitle());
        ScreenHost.tap(settings, "signout");
        assertEquals("Are you sure?", latestDialogTitle());
    }

    @Test
    public void theLinksOpenTheConfigPagesThePlayStoreAnEmailAndTheRecommendedApps() {
        FragmentContainerActivity settings = ScreenHost.open(SettingsFragment.class, null);
        ScreenHost.assertOpensLink(config.getFaq_url(), ScreenHost.tapForIntent(settings, "faq"));
        ScreenHost.assertOpensLink(config.getPrivacy_policy_url(), ScreenHost.tapForIntent(settings, "privacypolicy"));
        ScreenHost.assertOpensLink(config.getTerms_of_service_url(), ScreenHost.tapForIntent(settings, "termsofservice"));
        // The review item targets this app's package ID through the market scheme.
        ScreenHost.assertOpensLink("market://details?id=com.ixnenex.sms_over_xmpp", ScreenHost.tapForIntent(settings, "review"));
        assertWritesToSupport(ScreenHost.tapForIntent(settings, "contactus"));

        Intent recommendedApps = ScreenHost.tapForIntent(settings, "recommended_apps");
        assertEquals(MDRSRecommendedAppsFragment.class.getName(), ScreenHost.fragmentOf(recommendedApps));
        // Opening the captured intent builds the recommended-apps screen itself, whose items are
        // tagged by app name.
        FragmentContainerActivity apps = ScreenHost.open(recommendedApps);
        assertEquals(Arrays.asList("Call Notes", "Photo Backup"), ScreenHost.tags(apps));
        // Each recommended app links to a page under the test server's base URL.
        ScreenHost.assertOpensLink(Host.server().getUrl() + "pages/apps/photo_backup", ScreenHost.tapForIntent(apps, "Photo Backup"));
    }

    /** Runs a forced message sync; returns what the database then holds of alice's messages. */
    private static String syncMessages() throws Exception {
        // The force flag asks the service to sync now; the result goes through String.valueOf, so
        // a missing node becomes the text null and the contains checks fail instead of throwing.
        PhoneHost.run(new Intent(RuntimeEnvironment.getApplication(), TaskIntentService.class).setAction("sync_messages")
                .putExtra("force_sync_messages", true));
        return String.valueOf(PhoneHost.dbValue("messages/desksms/alice"));
    }

    @Test
    public void theMessageSyncItemDecidesWhetherTextsSentFromThePhoneAreSynced() throws Exception {
        FragmentContainerActivity settings = ScreenHost.open(SettingsFragment.class, null);
        // Syncing texts sent from the phone is on by default; the click on list position 1 that
        // follows turns it off.
        assertTrue(LocalPreferences.Instance.syncMessagesSentViaAndroid());
        ScreenHost.tap(settings, "message_sync");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertFalse(LocalPreferences.Instance.syncMessagesSentViaAndroid());

        // a text sent from the phone's own messaging app, after one received
        long now = System.currentTimeMillis();
        // The received message acts as a control: it must be synced even while the sent one is
        // left out.
        PhoneHost.receiveSms("+15551230001", "received", now - 1000);
        ContentValues sent = new ContentValues();
        sent.put(Telephony.Sms.ADDRESS, "+15551230001");
        sent.put(Telephony.Sms.BODY, "sent from the phone");
        sent.put(Telephony.Sms.DATE, now);
        // Inserting into the sent box through the content resolver makes the message look as if
        // the phone's own messaging app sent it, without this app being involved.
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms/sent"), sent);
        String synced = syncMessages();
        assertTrue(synced.contains("received"));
        assertFalse(synced.contains("sent from the phone"));

        ScreenHost.tap(settings, "message_sync");
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog must reopen with the saved choice checked, which shows the preference is read
        // back.
        assertEquals(1, choice.getListView().getCheckedItemPosition());
        // Position 0 turns syncing of sent texts back on, and the next sync then carries the same
        // sent message.
        choice.getListView().performItemClick(null, 0, 0);
        assertTrue(LocalPreferences.Instance.syncMessagesSentViaAndroid());
        assertTrue(syncMessages().contains("sent from the phone"));
    }

    @Test
    public void theLibrarySettingsScreenListsItsItemsAndEachLeadsToItsJob() {
        FragmentContainerActivity settings = ScreenHost.open(MDRSAppSettingsFragment.class, null);
        // The library screen carries only the shared items, without the app-specific ones such as
        // message sync or sign-out.
        assertEquals(Arrays.asList("share", "faq", "usepromo", "restorepurchase", "privacypolicy", "termsofservice", "contactus"),
                ScreenHost.tags(settings));
        assertEquals(ShareFragment.class.getName(), tapForScreen(settings, "share"));
        ScreenHost.assertOpensLink(config.getFaq_url(), ScreenHost.tapForIntent(settings, "faq"));
        ScreenHost.assertOpensLink(config.getPrivacy_policy_url(), ScreenHost.tapForIntent(settings, "privacypolicy"));
        ScreenHost.assertOpensLink(config.getTerms_of_service_url(), ScreenHost.tapForIntent(settings, "termsofservice"));
        assertWritesToSupport(ScreenHost.tapForIntent(settings, "contactus"));
        ScreenHost.tap(settings, "usepromo");
        // Answering the promo dialog with a code should lead to the billing screen.
        ScreenHost.answerInputDialog("PROMO50");
        Intent billing = ScreenHost.awaitStartedActivity(settings);
        assertEquals(MDRSCommonsApiBillingFragment.class.getName(), ScreenHost.fragmentOf(billing));
        // The SKU arrives in the container's fragment-extras bundle as a parcelable array; its
        // first element must be the promo SKU for the entered code.
        BillingSku promo = (BillingSku) billing.getBundleExtra("fragment_container_fragment_extras").getParcelableArray("promo_billing_sku_array")[0];
        assertEquals("desksms_pro_lifetime_promo50", promo.getSku());
        ScreenHost.tap(settings, "restorepurchase");
        // No purchase exists for this user, so restoring must end in the dialog saying none was
        // found.
        ScreenHost.awaitDialog("No previous purchase found.");
    }
}
