/*
 * Builds a settings list and handles taps on it, with each item identified by a string key that
 * `onItemClick` switches on. `getSimpleListItems` picks entries from build flags, debug mode and
 * application metadata. Taps lead to one of four kinds of action: open a URL, start another
 * fragment inside `FragmentContainerActivity`, show a choice dialog that writes a
 * `LocalPreferences` flag, or start blocking work on a new thread. That blocking work covers promo
 * code checks, purchase restore and sign-out. Each background path shows a progress dialog before
 * the work and dismisses it in a `finally` block or after the work, so the dialog never stays up
 * after the work ends.
 */
package com.ixnenex.sms_over_xmpp.ui.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.ApplicationUtils;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.SystemUtils;
import com.ixnenex.droidutils.analytics.AnalyticsProvider;
import com.ixnenex.droidutils.api.mdrscommons.BillingSku;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApiResponse;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApplication;
import com.ixnenex.droidutils.api.mdrscommons.MDRSCommonsApiUtils;
import com.ixnenex.droidutils.api.mdrscommons.Payment;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.billing.MDRSPaymentUtils;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.ui.DialogUtils;
import com.ixnenex.droidutils.ui.FragmentContainerActivity;
import com.ixnenex.droidutils.ui.fragments.MDRSCommonsApiBillingFragment;
import com.ixnenex.droidutils.ui.fragments.MDRSRecommendedAppsFragment;
import com.ixnenex.droidutils.ui.fragments.ShareFragment;
import com.ixnenex.droidutils.ui.fragments.SimpleListFragmentBase;
import com.ixnenex.droidutils.ui.model.SimpleListItem;
import com.ixnenex.sms_over_xmpp.BuildConfig;
import com.ixnenex.sms_over_xmpp.R;
import com.ixnenex.sms_over_xmpp.core.LocalPreferences;
import com.ixnenex.sms_over_xmpp.core.UserProvider;
import com.ixnenex.sms_over_xmpp.ui.SplashActivity;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class SettingsFragment extends SimpleListFragmentBase {

    private static final String TAG = "SettingsFragment";
    /**
     * Created once when the class loads, from the app delegate, and shared by all instances.
     */
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);

    private static final AnalyticsProvider mAnalytics = AppDelegateBase.getInstance().getAnalyticsProvider();
    /**
     * Read when the fragment is constructed; the list builder reads the display name, colors and
     * metadata from it.
     */
    private MDRSApplication mApplication = AppDelegateBase.getInstance().getMdrsApplication();

    @Override
    protected String getTitle() {
        return "Settings";
    }

    @Override
    protected List<SimpleListItem> getSimpleListItems() {
        // Items appear in the order they are added here. The first constructor argument of each
        // item is the key that `onItemClick` matches.
        List<SimpleListItem> list = new ArrayList<>();

        final String displayName = mApplication.getDisplayName();

        // `Color.parseColor` throws `IllegalArgumentException` for a string it can't parse, so a
        // malformed primary color stops the whole list from being built. The one parsed color is
        // shared by every item.
        int primaryTextColor = Color.parseColor(mApplication.getApplicationColors().getPrimaryColor());

        // The subtitle embeds the display name; for a display name "X" it reads "Invite your
        // contacts via email to X".
        list.add(new SimpleListItem("invite_email", R.drawable.email, primaryTextColor, "Invite your contacts", String.format("Invite your contacts via email to %s", displayName)));
        list.add(new SimpleListItem("share", R.drawable.social, primaryTextColor, "Share", String.format("Share %s with your friends and earn SMS credits!", displayName)));
        list.add(new SimpleListItem("faq", R.drawable.three ,primaryTextColor,"FAQ","Frequently Asked Questions"));

        // Shown only when the `amazon_appstore` build flag is false, because the "review" tap
        // opens the Play Store.
        if (!BuildConfig.amazon_appstore)
            list.add(new SimpleListItem("review", R.drawable.commerce, primaryTextColor, "Leave us a review", "Leave us a review on the Play Store"));

        // Both build flags must be true for the message sync toggle to appear.
        if (BuildConfig.is_client_xmpp && BuildConfig.sync_outgoing_messages)
            list.add(new SimpleListItem("message_sync", R.drawable.arrows, primaryTextColor, "Sync Messages Sent via Android", "If enabled, messages you sent via this device will also be synced to your computer."));

        list.add(new SimpleListItem("mms_settings", R.drawable.mms, primaryTextColor, "MMS Settings", "Having trouble sending MMS through the app? You can modify the MMS settings for your carrier here."));

        list.add(new SimpleListItem("contact_sync", R.drawable.arrows, primaryTextColor, "Contact Sync", "You can partially sync your contact list if you don't like all of them to show up on your computer."));


        // These two entries exist only in debug builds; their keys open the debug info screen and
        // the test SMS/MMS screen.
        if (AppDelegateBase.getInstance().isDebug()) {
            list.add(new SimpleListItem("debuginfo", R.drawable.debug, primaryTextColor, "Debug Information", ""));
            list.add(new SimpleListItem("receive_test_mms", R.drawable.debug, primaryTextColor, "Test SMS & MMS", ""));
        }

        list.add(new SimpleListItem("usepromo", R.drawable.tool, primaryTextColor, "Use Promo Code", "Got a promotion code? Redeem it here!"));
        list.add(new SimpleListItem("restorepurchase", R.drawable.shopping, primaryTextColor, "Restore Purchases", "You can restore your purchase here"));

        list.add(new SimpleListItem("privacypolicy", R.drawable.notes, primaryTextColor, "Privacy Policy", ""));
        list.add(new SimpleListItem("termsofservice", R.drawable.signs, primaryTextColor, "Terms of Service", ""));
        list.add(new SimpleListItem("contactus", R.drawable.forum, primaryTextColor, "Contact us", "Contact us via email."));

        // Both the metadata map and its "recommended_apps_title" value must be non-null. The
        // value's `toString` becomes the item title, and a blank title adds no item.
        if (mApplication.getMetadata() != null && mApplication.getMetadata().get("recommended_apps_title") != null){
            final String title = mApplication.getMetadata().get("recommended_apps_title").toString();
            if (!StringUtils.isBlank(title))
                list.add(new SimpleListItem("recommended_apps", R.drawable.thumb, primaryTextColor, title, ""));
        }

        list.add(new SimpleListItem("build_info", R.drawable.debug, primaryTextColor, "Build Info", "Version: " + SystemUtils.getAppVersion()));
        // The subtitle shows the signed-in account's email from the auth preferences.
        list.add(new SimpleListItem("signout", R.drawable.signout, primaryTextColor, "Sign out", MDRSAuthPreferences.Instance.getEmail()));

        return list;
    }

    @Override
    protected void onItemClick(String name, SimpleListItem item) {
        // The base class handling runs before the key-specific action below.
        super.onItemClick(name, item);

        // URLs and the support email are read from the application object the delegate holds now,
        // not from the field captured at construction.
        final MDRSApplication app = AppDelegateBase.getInstance().getMdrsApplication();

        // A key with no matching case falls through with no action beyond the base class call.
        switch (name) {

            case "restorepurchase":
                restorePurchases();
                break;
            case "usepromo":
                usePromoCode();
                break;
            case "forum":
                ApplicationUtils.openLink(getActivity(), app.getSupport_forum_url());
                break;
            case "faq":
                ApplicationUtils.openLink(getActivity(),app.getFaq_url());
                break;
            case "signout":
                signout();
                break;
            case "securityinfo":
                ApplicationUtils.openLink(getActivity(), app.getSecurity_info_url());
                break;
            case "privacypolicy":
                ApplicationUtils.openLink(getActivity(), app.getPrivacy_policy_url());
                break;
            case "review":
                ApplicationUtils.openPlayStore(getActivity());
                break;
            case "termsofservice":
                ApplicationUtils.openLink(getActivity(), app.getTerms_of_service_url());
                break;
            case "contactus":
                // For an app name "Y" the subject is "Help with Y". The body argument is null.
                String subject = String.format("Help with %s", getString(R.string.app_name));
                ApplicationUtils.sendEmail(getActivity(), app.getSupportEmail(), subject, null);
                break;
            case "recommended_apps":
                FragmentContainerActivity.startWithFragment(getActivity(), MDRSRecommendedAppsFragment.class, true, null);
                break;
            case "debuginfo":
                FragmentContainerActivity.startWithFragment(getActivity(), DebugInfoFragment.class, true, null);
                break;
            case "message_sync":
                displayMessageSyncDialog();
                break;
            case "doze_mode_warnings":
                displayDozeModeWarningsDialog();
                break;
            case "contact_sync":
                FragmentContainerActivity.startWithFragment(getActivity(), ContactSyncFragment.class, true, null);
                break;
            case "mms_settings":
                FragmentContainerActivity.startWithFragment(getActivity(), MMSSettingsFragment.class, true, null);
                break;
            case "forgot_password":
                // If the metadata has no "client_app_name", the name is null and String.format
                // prints "null" in its place.
                final String clientAppName = app.getValueFromMetadata("client_app_name");
                String message = String.format("Please follow instructions below to reset your password:\n\n" +
                        "Sign out of the %s Android app by going to Settings/Sign out.\n\n" +
                        "Go to Login screen\n\n" +
                        "Tap Forgot Password and request a link to reset your password.\n\n" +
                        "*Once you reset your password, sign back into the Android app using your new password. You\u2019ll also need to remove and re-add your account on to %s.",
                        app.getDisplayName(), clientAppName);
                DialogUtils.showInfoMessageOnUIThread(getActivity(), message);
                break;
            case "invite_email":
                FragmentContainerActivity.startWithFragment(getActivity(), InviteEmailFragment.class, true, null);
                break;
            case "share":
                FragmentContainerActivity.startWithFragment(getActivity(), ShareFragment.class, true, null);
                break;
            case "receive_test_mms":
                FragmentContainerActivity.startWithFragment(getActivity(), TestSmsFragment.class, true, null);
                break;
        }

    }



    /**
     * Maps the stored boolean to a two-option dialog: index 0 is "Enabled", meaning true, and
     * index 1 is "Disabled".
     */
    private void displayMessageSyncDialog() {
        CharSequence[] options = new CharSequence[]{"Enabled", "Disabled"};
        // When syncing is on, the dialog opens with "Enabled" (index 0) checked; otherwise with
        // "Disabled" (index 1).
        int selectedIndex = LocalPreferences.Instance.syncMessagesSentViaAndroid() ? 0 : 1;

        DialogUtils.displayChoiceDialogOnUIThread(getActivity(), "Sync Messages Sent via Android", options, selectedIndex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Any index other than 0 stores false. The dialog closes right after a choice, so
                // a single tap both saves and dismisses.
                if (item == 0)
                    LocalPreferences.Instance.setSyncMessagesSentViaAndroid(true);
                else
                    LocalPreferences.Instance.setSyncMessagesSentViaAndroid(false);

                dialog.dismiss();
            }
        });
    }

    /**
     * The stored flag means "ignore warnings", so it is the inverse of the option shown: "Enabled"
     * (index 0) stores `ignoreDozeModeWarnings` = false.
     */
    private void displayDozeModeWarningsDialog() {
        CharSequence[] options = new CharSequence[]{"Enabled", "Disabled"};
        // Ignoring warnings = true preselects "Disabled" (index 1); false preselects "Enabled"
        // (index 0).
        int selectedIndex = LocalPreferences.Instance.ignoreDozeModeWarnings() ? 1 : 0;

        DialogUtils.displayChoiceDialogOnUIThread(getActivity(), "Display warnings for white-listing the app from the Doze Mode?", options, selectedIndex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0)
                    LocalPreferences.Instance.setIgnoreDozeModeWarnings(false);
                else
                    LocalPreferences.Instance.setIgnoreDozeModeWarnings(true);

                dialog.dismiss();
            }
        });
    }

    /**
     * Asks for a code, then verifies it against the MDRS commons API on a new thread. A valid code
     * opens the billing screen with the SKU it returned.
     */
    private void usePromoCode() {
        DialogUtils.displayInputDialog(getActivity(), "Enter promo code", new DialogUtils.InputDialogListener() {
            @Override
            public void onInput(final String input) {
                // A blank entry is rejected at once, with no network call and no progress dialog.
                if (StringUtils.isBlank(input)) {
                    DialogUtils.showErrorOnUIThread(getActivity(), "Please enter promo code.");
                } else {

                    // Shown before the thread starts; the `finally` block below dismisses it on
                    // every path.
                    DialogUtils.showProgressDialogOnUIThread(getActivity());
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final String token = MDRSAuthPreferences.Instance.getAuthToken();
                                // The request carries the stored auth token and the code exactly
                                // as typed.
                                Call<MDRSApiResponse<BillingSku>> call = AppDelegateBase.getInstance().getMdrsCommonsApi().verifyPromoCode(token, input);
                                // `execute()` is a synchronous Retrofit call, which is why the
                                // whole request runs on this worker thread.
                                final Response<MDRSApiResponse<BillingSku>> response = call.execute();
                                if (response.isSuccess()) {
                                    // The result of the API envelope is the `BillingSku` the promo
                                    // code unlocks.
                                    final BillingSku sku = response.body().getResult();
                                    // onPromoCodeSuccess starts an activity, so it is posted back
                                    // to the UI thread; a screen left meanwhile opens nothing.
                                    final Activity activity = getActivity();
                                    if (activity != null) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                onPromoCodeSuccess(sku);
                                            }
                                        });
                                    }
                                } else {
                                    // A non-success HTTP response shows the server's error body
                                    // rather than the generic message used for exceptions.
                                    MDRSCommonsApiUtils.showError(getActivity(), response.errorBody());
                                }
                            } catch (Exception e) {
                                // Network, parsing or other runtime failures end up here and show
                                // a generic message.
                                logger.e(e);
                                DialogUtils.showErrorOnUIThread(getActivity(), "Unable to verify promo code.");
                            } finally {
                                DialogUtils.dismissProgressDialogOnUIThread(getActivity());
                            }
                        }
                    }).start();
                }
            }
        });
    }

    /**
     * Wraps the single SKU in a one-element array under "promo_billing_sku_array", the argument
     * `MDRSCommonsApiBillingFragment` is started with.
     */
    private void onPromoCodeSuccess(BillingSku sku) {
        Bundle args = new Bundle();
        args.putParcelableArray("promo_billing_sku_array", new BillingSku[]{sku});
        FragmentContainerActivity.startWithFragment(getActivity(), MDRSCommonsApiBillingFragment.class, true, args);
    }

    /**
     * Unlike `usePromoCode`, the progress dialog is requested from inside the worker thread
     * through the "OnUIThread" helper.
     */
    private void restorePurchases() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DialogUtils.showProgressDialogOnUIThread(getActivity());
                try {
                    List<Payment> paymentList = MDRSPaymentUtils.restorePurchases(getActivity());
                    // Each restored payment is sent to analytics before the success message. An
                    // empty list shows "No previous purchase found." instead.
                    if (paymentList.size() != 0) {
                        for (Payment payment : paymentList) {
                            mAnalytics.recordPayment(payment);
                        }
                        DialogUtils.showInfoMessageOnUIThread(getActivity(), "Your previous purchase(s) have been successfully restored.");
                    } else {
                        DialogUtils.showErrorOnUIThread(getActivity(), "No previous purchase found.");
                    }
                } catch (Exception e) {
                    // Failures are logged and reported with a message pointing at connectivity.
                    logger.e(e);
                    DialogUtils.showErrorOnUIThread(getActivity(), "Unable to perform your request.\nPlease make sure your device is connected to the internet. \n\nPlease contact us if you think you are receiving this message in error");

                } finally {
                    // Runs on success, on empty results and on failure alike.
                    DialogUtils.dismissProgressDialogOnUIThread(getActivity());
                }
            }
        }).start();
    }


    /**
     * Confirms first, then runs `UserProvider.handleSignout` off the UI thread and restarts the
     * app at `SplashActivity`.
     */
    private void signout() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Are you sure?").setMessage("You want to sign out? You'll no longer be able to sync your messages and all your data will be deleted.").setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The sign-out is recorded in analytics before the progress dialog appears and the
                // work starts.
                mAnalytics.recordAction("user_signout");
                DialogUtils.showProgressDialogOnUIThread(getActivity());

                new Thread(new Runnable() {
                    public void run() {
                        UserProvider.handleSignout();
                        DialogUtils.dismissProgressDialogOnUIThread(getActivity());
                        // The fragment may have been detached while sign-out ran; then
                        // `getActivity()` is null and no navigation happens.
                        final Activity activity = getActivity();
                        if (activity != null) {
                            Intent intent = new Intent(getActivity(), SplashActivity.class);
                            // Together with `CLEAR_TASK` and `NEW_TASK`, this starts
                            // `SplashActivity` as the root of a fresh task and removes the
                            // existing activities, so Back cannot return to this screen.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                            activity.finish();
                        }
                    }
                }).start();
            }
        }).setNeutralButton("Cancel", null);
        AlertDialog alert = builder.create();
        alert.show();

    }
}
