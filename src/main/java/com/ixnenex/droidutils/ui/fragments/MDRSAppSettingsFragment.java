/*
 * Settings list that builds a fixed set of entries tinted with the app's primary color and
 * dispatches each click by its string key. Keys lead to web links, a support email, the share
 * screen, promo code redemption and purchase restore. Promo and restore work runs on plain
 * background threads, and UI feedback goes through DialogUtils helpers that post to the UI thread.
 * Each of these threads dismisses its progress dialog in a finally block. A valid promo code opens
 * the billing screen with the returned SKU.
 */
package com.ixnenex.droidutils.ui.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.ApplicationUtils;
import com.ixnenex.droidutils.R;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.api.mdrscommons.BillingSku;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApiResponse;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApplication;
import com.ixnenex.droidutils.api.mdrscommons.MDRSCommonsApiUtils;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.billing.MDRSPaymentUtils;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.ui.DialogUtils;
import com.ixnenex.droidutils.ui.FragmentContainerActivity;
import com.ixnenex.droidutils.ui.model.SimpleListItem;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public class MDRSAppSettingsFragment extends SimpleListFragmentBase {

    private static final String TAG = "MDRSAppSettingsFragment";
    /**
     * Initialized when the class loads, so the AppDelegateBase singleton must already exist by the
     * time this fragment class is first used.
     */
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);

    @Override
    protected String getTitle() {
        return "Settings";
    }

    @Override
    protected List<SimpleListItem> getSimpleListItems() {
        List<SimpleListItem> items = new ArrayList<>();
        String applicationDisplyName = AppDelegateBase.getInstance().getMdrsApplication().getDisplayName();
        // One color parsed from the primary color string tints every entry.
        int color = Color.parseColor(AppDelegateBase.getInstance().getMdrsApplication().getApplicationColors().getPrimaryColor());
        // The first argument is the key that onItemClick switches on; each entry's key must match
        // a case there to do anything.
        items.add(new SimpleListItem("share", R.drawable.social, color, "Share", String.format("Share %s with your friends", applicationDisplyName)));
        items.add(new SimpleListItem("faq", R.drawable.three, color, "FAQ", "Frequently Asked Questions"));
        items.add(new SimpleListItem("usepromo", R.drawable.tool, color, "Use Promo Code", "Got a promotion code? Redeem it here!"));
        items.add(new SimpleListItem("restorepurchase", R.drawable.shopping, color, "Restore Purchases", "You can restore your purchase here"));
        items.add(new SimpleListItem("privacypolicy", R.drawable.notes, color, "Privacy Policy", ""));
        items.add(new SimpleListItem("termsofservice", R.drawable.signs, color, "Terms of Service", ""));
        items.add(new SimpleListItem("contactus", R.drawable.forum, color, "Contact us", "Contact us via email."));
        return items;
    }

    @Override
    protected void onItemClick(String key, SimpleListItem item) {
        super.onItemClick(key, item);

        final MDRSApplication mdrsApplication = AppDelegateBase.getInstance().getMdrsApplication();

        // A key with no matching case is ignored.
        switch (key) {
            case "faq":
                ApplicationUtils.openLink(getActivity(), mdrsApplication.getFaq_url());
                break;
            case "contactus":
                String emailAddress = mdrsApplication.getSupportEmail();
                String subject = String.format("Help with %s", getString(R.string.app_name));
                // The email is opened with the support address and a subject naming the app, and
                // no body.
                ApplicationUtils.sendEmail(getActivity(), emailAddress, subject, null);
                break;
            case "share":
                FragmentContainerActivity.startWithFragment(getActivity(), ShareFragment.class, true, null);
                break;
            case "privacypolicy":
                ApplicationUtils.openLink(getActivity(), mdrsApplication.getPrivacy_policy_url());
                break;
            case "termsofservice":
                ApplicationUtils.openLink(getActivity(), mdrsApplication.getTerms_of_service_url());
                break;
            case "review":
                ApplicationUtils.openPlayStore(getActivity());
                break;
            case "restorepurchase":
                restorePurchases();
                break;
            case "usepromo":
                usePromoCode();
                break;
        }
    }

    private void usePromoCode() {
        DialogUtils.displayInputDialog(getActivity(), "Enter promo code", new DialogUtils.InputDialogListener() {
            @Override
            public void onInput(final String input) {
                // Blank input is rejected before any progress dialog or network call, so no dialog
                // is left open.
                if(StringUtils.isBlank(input)) {
                    DialogUtils.showErrorOnUIThread(getActivity(), "Please enter promo code.");
                    return;
                }

                // The progress dialog is shown before the thread starts, and the finally block
                // below dismisses it on success, API error and exception alike.
                DialogUtils.showProgressDialogOnUIThread(getActivity());
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String userName = MDRSAuthPreferences.Instance.getAuthToken();
                            // execute() blocks, which is why this call runs on the separate thread
                            // rather than the UI thread.
                            Response<MDRSApiResponse<BillingSku>> response = AppDelegateBase.getInstance()
                                    .getMdrsCommonsApi()
                                    .verifyPromoCode(userName, input)
                                    .execute();

                            // A successful response carries the verified SKU in its result; any
                            // other response has its error body shown through MDRSCommonsApiUtils.
                            if (response.isSuccess()) {
                                BillingSku billingSku = response.body().getResult();
                                final BillingSku promoBillingSku = billingSku;
                                // onPromoCodeSuccess starts an activity, so it is posted to the UI
                                // thread; a screen left meanwhile opens nothing.
                                final Activity activity = getActivity();
                                if (activity != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            onPromoCodeSuccess(promoBillingSku);
                                        }
                                    });
                                }
                            }else {
                                MDRSCommonsApiUtils.showError(getActivity(), response.errorBody());
                            }
                        } catch (Exception e) {
                            logger.e(e);
                            DialogUtils.showErrorOnUIThread(getActivity(), "Unable to verify promo code.");
                        }finally {
                            DialogUtils.dismissProgressDialogOnUIThread(getActivity());
                        }
                    }
                });
                thread.start();
            }
        });
    }

    private void onPromoCodeSuccess(BillingSku billingSku) {
        Bundle bundle = new Bundle();
        // The SKU is wrapped in a one-element array under "promo_billing_sku_array" for the
        // billing fragment to read.
        bundle.putParcelableArray("promo_billing_sku_array", new BillingSku[]{billingSku});
        FragmentContainerActivity.startWithFragment(getActivity(), MDRSCommonsApiBillingFragment.class, true, bundle);
    }

    private void restorePurchases() {
        // Restoring runs off the UI thread; the progress, result and dismissal all go through the
        // UI-thread helpers.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                DialogUtils.showProgressDialogOnUIThread(getActivity());
                try {
                    // A non-empty result counts as success. For example, two restored purchases
                    // show the success message, and zero shows "No previous purchase found."
                    if(MDRSPaymentUtils.restorePurchases(getActivity()).size() != 0) {
                        DialogUtils.showInfoMessageOnUIThread(getActivity(), "Your previous purchase(s) have been successfully restored.");
                    }else {
                        DialogUtils.showErrorOnUIThread(getActivity(), "No previous purchase found.");
                    }
                } catch (Exception e) {
                    logger.e(e);
                    DialogUtils.showErrorOnUIThread(getActivity(), "Unable to perform your request.\nPlease make sure your device is connected to the internet. \n\nPlease contact us if you think you are receiving this message in error");
                }finally {
                    DialogUtils.dismissProgressDialogOnUIThread(getActivity());
                }
            }
        });
        thread.start();
    }
}
