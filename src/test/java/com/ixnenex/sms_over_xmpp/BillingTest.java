/*
 * Robolectric tests of the promo code and restore-purchase entries in settings, the billing screen
 * and the trial-expired screen, all for a signed-in user. The @Before method installs a billing
 * service that answers with no purchases; tests that need purchases install PlayStoreHost.Paid
 * over it. Payments are read back from the signed-in user's server record, so the assertions check
 * what the app sent, not only what it showed.
 */
package com.ixnenex.sms_over_xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.R;
import com.ixnenex.droidutils.api.mdrscommons.BillingSku;
import com.ixnenex.droidutils.api.mdrscommons.Payment;
import com.ixnenex.droidutils.ui.FragmentContainerActivity;
import com.ixnenex.droidutils.ui.fragments.MDRSCommonsApiBillingFragment;
import com.ixnenex.sms_over_xmpp.host.Host;
import com.ixnenex.sms_over_xmpp.host.PlayStoreHost;
import com.ixnenex.sms_over_xmpp.host.ScreenHost;
import com.ixnenex.sms_over_xmpp.ui.fragments.SettingsFragment;
import com.ixnenex.sms_over_xmpp.ui.fragments.TrialExpiredFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import standin.playstore.PlayStoreBillingService;

/** J21 promo code, J22 restore purchases, J23 billing screen, J24 trial-expired screen; the store answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    @Before
    public void signedInWithAnUnpaidStore() throws Exception {
        Host.awaitAppInitialized();
        Host.signIn("alice", "alice@example.com", "secret1");
        PlayStoreHost.install(new PlayStoreBillingService(RuntimeEnvironment.getApplication()));
    }

    private static List<Payment> serverPayments() throws Exception {
        return Host.signedInUserOnServer().getPayments();
    }

    private static void enterPromoCode(FragmentContainerActivity settings, String code) {
        // Taps the settings entry with the given key, then types the code into the input dialog it
        // opens.
        ScreenHost.tap(settings, "usepromo");
        ScreenHost.answerInputDialog(code);
    }

    private static ListView skus(FragmentContainerActivity billing) {
        return billing.findViewById(R.id.skus_list_view);
    }

    private static void buy(FragmentContainerActivity billing, int position) throws Exception {
        // Clicking a row starts the purchase flow; runPurchaseScreen then plays out the store's
        // purchase screen for it.
        shadowOf(skus(billing)).performItemClick(position);
        PlayStoreHost.runPurchaseScreen(billing);
    }

    @Test
    public void aKnownPromoCodeOpensTheBillingScreenWithItsSku() throws Exception {
        FragmentContainerActivity settings = ScreenHost.open(SettingsFragment.class, null);
        enterPromoCode(settings, "PROMO50");
        Intent billing = ScreenHost.awaitStartedActivity(settings);
        assertEquals(MDRSCommonsApiBillingFragment.class.getName(), ScreenHost.fragmentOf(billing));
        ListView skus = skus(ScreenHost.open(billing));
        assertEquals(1, skus.getCount());
        assertEquals("desksms_pro_lifetime_promo50", ((BillingSku) skus.getItemAtPosition(0)).getSku());
    }

    @Test
    public void aBlankOrUnknownPromoCodeShowsAnError() {
        FragmentContainerActivity settings = ScreenHost.open(SettingsFragment.class, null);
        // A blank code and an unknown code each end at an error dialog with its own message, and
        // neither starts another screen.
        enterPromoCode(settings, "");
        ScreenHost.awaitDialog("Please enter promo code.");
        enterPromoCode(settings, "NOSUCHCODE");
        ScreenHost.awaitDialog("Invalid promo code");
        assertEquals(null, shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void restoringRecordsTheStorePurchasesWithTheServer() throws Exception {
        // This store reports one earlier purchase; restoring must record it on the server with the
        // store's order number.
        PlayStoreHost.install(new PlayStoreHost.Paid("desksms_pro_lifetime"));
        ScreenHost.tap(ScreenHost.open(SettingsFragment.class, null), "restorepurchase");
        ScreenHost.awaitDialog("Your previous purchase(s) have been successfully restored.");
        Payment restored = serverPayments().get(0);
        assertEquals("desksms_pro_lifetime", restored.getBillingSku());
        assertEquals("GPA.1111-0", restored.getOrderNumber());
    }

    @Test
    public void restoringWithNoPurchasesSaysSo() throws Exception {
        ScreenHost.tap(ScreenHost.open(SettingsFragment.class, null), "restorepurchase");
        ScreenHost.awaitDialog("No previous purchase found.");
        // With the unpaid store, restore reports nothing found and the server gains no payment.
        assertTrue(serverPayments().isEmpty());
    }

    @Test
    public void theBillingScreenListsTheConfigSkusAndSavesACompletedPurchase() throws Exception {
        PlayStoreHost.install(new PlayStoreHost.Paid());
        FragmentContainerActivity billing = ScreenHost.open(MDRSCommonsApiBillingFragment.class, null);
        // The two SKUs come from the app's config; position 0 is the lifetime SKU bought below.
        assertEquals(2, skus(billing).getCount());
        assertEquals("desksms_pro_one_year", ((BillingSku) skus(billing).getItemAtPosition(1)).getSku());
        buy(billing, 0);
        ScreenHost.awaitDialog("You are now a PRO user.");
        Payment saved = serverPayments().get(0);
        assertEquals("desksms_pro_lifetime", saved.getBillingSku());
        assertEquals("GPA.3333-4444", saved.getOrderNumber());
        // The price string the store returned is saved as the paid amount.
        assertEquals("$9.99", saved.getPaidAmount());
    }

    @Test
    public void aBuyTheStoreRefusesSavesNothing() throws Exception {
        FragmentContainerActivity billing = ScreenHost.open(MDRSCommonsApiBillingFragment.class, null);
        buy(billing, 0);
        // When the store refuses, the plain billing screen stays open, while the screen opened
        // with a promo SKU array closes; neither one saves a payment.
        assertFalse(billing.isFinishing());

        Bundle promo = new Bundle();
        // Passing the second listed SKU in promo_billing_sku_array opens the billing screen with
        // it as the promo offer.
        promo.putParcelableArray("promo_billing_sku_array", new BillingSku[]{(BillingSku) skus(billing).getItemAtPosition(1)});
        FragmentContainerActivity promoBilling = ScreenHost.open(MDRSCommonsApiBillingFragment.class, promo);
        buy(promoBilling, 0);
        assertTrue(promoBilling.isFinishing());
        assertTrue(serverPayments().isEmpty());
    }

    @Test
    public void theTrialExpiredScreenShowsTheLogoAndLeadsToBillingOrCloses() {
        FragmentContainerActivity trial = ScreenHost.open(TrialExpiredFragment.class, null);
        ImageView logo = trial.findViewById(com.ixnenex.sms_over_xmpp.R.id.ivLogo);
        // The logo loads asynchronously, so the test polls until the image view has a drawable.
        ScreenHost.await(() -> logo.getDrawable() != null, "the logo");

        trial.findViewById(com.ixnenex.sms_over_xmpp.R.id.btnUpgrade).performClick();
        assertEquals(MDRSCommonsApiBillingFragment.class.getName(), ScreenHost.fragmentOf(shadowOf(trial).getNextStartedActivity()));
        // Flushing the analytics provider writes the pending upgrade-click event to the log, where
        // the assertion finds it.
        AppDelegateBase.getInstance().getAnalyticsProvider().flush();
        assertTrue(ShadowLog.getLogs().stream().anyMatch(item -> String.valueOf(item.msg).contains("upgrade_clicked_from_trial_expired")));

        // Cancel finishes the trial-expired screen.
        trial.findViewById(com.ixnenex.sms_over_xmpp.R.id.btnCancel).performClick();
        assertTrue(trial.isFinishing());
    }
}
