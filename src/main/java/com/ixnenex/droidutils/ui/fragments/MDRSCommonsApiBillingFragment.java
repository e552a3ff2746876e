/*
 * Shows a list of purchasable SKUs, runs a purchase through the platform in-app billing service,
 * and then records the payment with the commons API. Creating the view binds the billing service,
 * and only the connection callback loads the enabled SKUs into the list adapter. A tap stores the
 * chosen SKU in mRequestedSku, which blocks further taps until onActivityResult clears it, and
 * then launches the buy intent. A successful result becomes a Payment that is posted to the
 * backend on a worker thread. After that, a thank-you dialog finishes the activity.
 */
package com.ixnenex.droidutils.ui.fragments;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.vending.billing.IInAppBillingService;
import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.ApplicationUtils;
import com.ixnenex.droidutils.IntegerUtils;
import com.ixnenex.droidutils.MapBuilder;
import com.ixnenex.droidutils.R;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.analytics.AnalyticsProvider;
import com.ixnenex.droidutils.api.mdrscommons.BillingSku;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApiResponse;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApplication;
import com.ixnenex.droidutils.api.mdrscommons.MDRSCommonsApi;
import com.ixnenex.droidutils.api.mdrscommons.Payment;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.billing.MDRSPaymentUtils;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.ui.DialogUtils;
import com.ixnenex.droidutils.ui.DrawableUtils;
import com.ixnenex.droidutils.ui.FragmentBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class MDRSCommonsApiBillingFragment extends FragmentBase implements AdapterView.OnItemClickListener {

    private static final String TAG = MDRSCommonsApiBillingFragment.class.getSimpleName();
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);
    private static final AnalyticsProvider mAnalyticsProvider = AppDelegateBase.getInstance().getAnalyticsProvider();

    /**
     * Passed to startIntentSenderForResult and matched in onActivityResult, so results carrying
     * any other request code are ignored by this fragment.
     */
    private static final int BILLING_REQUEST_CODE = 1001;
    /**
     * Also used as the default when the RESPONSE_CODE extra is absent, so a result without that
     * extra is handled as a success.
     */
    private static final int BILLING_RESPONSE_CODE_SUCCESS = 0;
    /**
     * Argument key for a Parcelable array of BillingSku; when it is present and non-empty, these
     * SKUs replace the application's own SKU list.
     */
    public static final String EXTRA_PROMO_BILLING_SKU_ARRAY = "promo_billing_sku_array";

    private MDRSApplication mMDRSApplication = AppDelegateBase.getInstance().getMdrsApplication();
    private MDRSCommonsApi mMDRSCommonsApi = AppDelegateBase.getInstance().getMdrsCommonsApi();
    private IInAppBillingService mBillingService;
    private ListView mListView;
    private Adapter mAdapter;
    private BillingSku[] mPromoBillingSkus;
    /**
     * SKU whose purchase is in flight. While it is non-null, list taps are ignored, and
     * onActivityResult reads its price and type to build the Payment.
     */
    private BillingSku mRequestedSku;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The argument arrives as Parcelable[], so each element is cast one by one into a typed
        // array. A missing argument leaves mPromoBillingSkus null, which getEnabledBillingSkus
        // treats the same as an empty promo list.
        Parcelable[] array = (Parcelable[]) getArgument(EXTRA_PROMO_BILLING_SKU_ARRAY);
        if (array != null) {
            mPromoBillingSkus = new BillingSku[array.length];
            for (int i = 0; i < array.length; i++) {
                mPromoBillingSkus[i] = (BillingSku) array[i];
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View v = layoutInflater.inflate(R.layout.mdrs_commons_api_billing_fragment, viewGroup, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {

        mListView = (ListView) findViewById(R.id.skus_list_view);
        mAdapter = new Adapter(getActivity());
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        // Binding shows a progress dialog that stays up until onServiceConnected dismisses it, so
        // the list stays empty until then.
        bindBillingService();
        super.onViewCreated(view, bundle);
    }

    @Override
    protected void updateUI() {
        super.updateUI();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinds only while a binder is held; onServiceDisconnected nulls mBillingService, and
        // after that this call is skipped.
        unbindBillingService();
    }

    private void bindBillingService() {
        DialogUtils.showProgressDialogOnUIThread(getActivity(), "Please wait...");
        // The explicit package is required because newer Android versions reject bindService with
        // an implicit service intent.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        getActivity().bindService(intent, mBillingServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindBillingService() {
        if (mBillingService != null)
            getActivity().unbindService(mBillingServiceConnection);
    }

    /**
     * True when exactly one SKU is offered; onActivityResult uses it to close the screen after a
     * non-successful result instead of returning to a one-item list.
     */
    private boolean singlePurchase() {
        return getEnabledBillingSkus().size() == 1;
    }

    /**
     * Returns promo SKUs as given, unfiltered and in argument order. Otherwise it keeps enabled
     * SKUs whose provider matches "google_play" ignoring case and whose owner package is blank or
     * equals this app's package, sorted ascending by display order; for example, SKUs with orders
     * 3, 1, 2 come out as 1, 2, 3.
     */
    private List<BillingSku> getEnabledBillingSkus() {
        List<BillingSku> enabledSkus = new ArrayList<BillingSku>();

        // Promo SKUs passed as arguments take precedence over the application's SKUs
        if (mPromoBillingSkus != null && mPromoBillingSkus.length > 0) {
            for (BillingSku sku : mPromoBillingSkus) {
                enabledSkus.add(sku);
            }

            return enabledSkus;
        }

        List<BillingSku> billingSkus = mMDRSApplication.getBillingSkus();
        if (billingSkus != null) {
            for (BillingSku sku : billingSkus) {
                if (sku.isEnabled() && sku.getPaymentProvider().equalsIgnoreCase("google_play")) {
                    String ownerPackage = sku.getOwnerPackage();
                    // A blank owner package lets one SKU apply to every app that shares the
                    // application record.
                    if(StringUtils.isBlank(ownerPackage) || ownerPackage.equalsIgnoreCase(ApplicationUtils.getPackageName()))
                        enabledSkus.add(sku);
                }
            }
        }

        Collections.sort(enabledSkus, new Comparator<BillingSku>() {
            @Override
            public int compare(BillingSku lhs, BillingSku rhs) {
                return IntegerUtils.compare(lhs.getDisplayOrder(), rhs.getDisplayOrder());
            }
        });

        return enabledSkus;
    }

    private void onBillingReady() {
        List<BillingSku> skus = getEnabledBillingSkus();
        // With no SKUs, the error dialog's button finishes the activity, and the adapter is left
        // empty.
        if (skus != null && skus.size() == 0) {
            logger.e(new Exception("no billingskus found for the app."));
            DialogUtils.showErrorOnUIThread(getActivity(), "Billing is not setup for this application.", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    getBaseActivity().finish();
                }
            });
            return;
        }
        mAdapter.addAll(skus);
        mAdapter.notifyDataSetChanged();
    }

    private ServiceConnection mBillingServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Dropping the binder here also makes unbindBillingService skip unbinding.
            mBillingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DialogUtils.dismissProgressDialogOnUIThread(getActivity());
            // The raw binder is wrapped in the AIDL proxy before onBillingReady fills the list, so
            // purchases can call it as soon as rows appear.
            mBillingService = IInAppBillingService.Stub.asInterface(service);
            onBillingReady();
        }
    };

    /**
     * Records the request in analytics, then a worker thread checks that the fragment is still
     * attached and posts the actual work back to the UI thread. getBuyIntent therefore runs on the
     * UI thread, and its result comes back through onActivityResult.
     */
    private void startPurchase(final BillingSku billingSku) {
        mAnalyticsProvider.recordAction("requested_billing", MapBuilder.newInstance().add("sku", billingSku.getSku()).build());

        new Thread(new Runnable() {
            @Override
            public void run() {
                final Activity activity = getActivity();
                if (activity == null)
                    return;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // 3 is the in-app billing API version
                            Bundle buyIntentBundle = mBillingService.getBuyIntent(3, ApplicationUtils.getPackageName(), billingSku.getSku(), billingSku.getType(), mMDRSApplication.getBillingDeveloperPayload());
                            // The buy intent bundle carries a PendingIntent under BUY_INTENT; its
                            // IntentSender is launched with no fill-in intent and zero flag mask,
                            // flag values and extra flags.
                            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), BILLING_REQUEST_CODE, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                                    Integer.valueOf(0));
                        } catch (Exception ex) {
                            // Clearing the requested SKU re-enables list taps, although pressing
                            // OK on the dialog finishes the activity.
                            mRequestedSku = null;
                            logger.e(ex);
                            DialogUtils.showErrorOnUIThread(activity, "Unable to perform your request.\nPlease make sure your device is connected to the internet. \n\nPlease contact us if you think you are receiving this message in error", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    activity.finish();
                                }
                            });
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // A second tap while a purchase is pending is dropped, so only one buy intent is in flight
        // at a time.
        if (mRequestedSku != null)
            return;

        mRequestedSku = (BillingSku) mListView.getItemAtPosition(i);
        startPurchase(mRequestedSku);
    }

    /**
     * Runs on the UI thread, posted by savePayment, and returns silently if the fragment is
     * detached. The dialog cannot be cancelled, so only OK dismisses it, and OK finishes the
     * activity; the payment is sent to analytics right after the dialog is shown.
     */
    private void onSuccessfulPayment(final Payment payment) {
        final Activity activity = getActivity();
        if (activity == null)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Thank you!");
        builder.setMessage("Your payment is successful. You are now a PRO user.");
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                activity.finish();
            }
        });
        builder.show();

        mAnalyticsProvider.recordPayment(payment);
    }

    /**
     * Runs the Retrofit call synchronously on a new thread, using the stored auth token. A
     * non-success response reads the error body for logging and analytics and shows an error,
     * while success posts onSuccessfulPayment to the UI thread. The finally block dismisses the
     * progress dialog on every path, including the early return.
     */
    private void savePayment(final Payment payment) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String auth = MDRSAuthPreferences.Instance.getAuthToken();
                DialogUtils.showProgressDialogOnUIThread(getActivity());
                try {
                    Call<MDRSApiResponse<Payment>> call = mMDRSCommonsApi.savePayment(auth, payment);
                    Response<MDRSApiResponse<Payment>> response = call.execute();
                    // In Retrofit 2, a non-success response is an HTTP status outside 200 to 299,
                    // and its details sit in errorBody rather than body.
                    if (!response.isSuccess()) {
                        String exceptionMessage = response.errorBody().string();
                        logger.e(new Exception(exceptionMessage));
                        mAnalyticsProvider.recordAction("payment_api_save_error", MapBuilder.newInstance().add("error", exceptionMessage).build());
                        DialogUtils.showErrorOnUIThread(getActivity(), "We are having trouble processing your payment.\n\n If you have already paid through the Google Play and believe you are receiving this message in error, please restore your purchases from the Settings screen.");
                        return;
                    }
                    final Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onSuccessfulPayment(payment);
                            }
                        });
                    }
                } catch (Exception e) {
                    logger.e(e);
                    mAnalyticsProvider.recordAction("payment_api_save_error", MapBuilder.newInstance().add("error", e.toString()).build());
                    DialogUtils.showErrorOnUIThread(getActivity(), "We are having trouble processing your payment.\n\n If you have already paid through the Google Play and believe you are receiving this message in error, please restore your purchases from the Settings screen.");
                } finally {
                    DialogUtils.dismissProgressDialogOnUIThread(getActivity());
                }
            }
        });
        thread.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case BILLING_REQUEST_CODE:
                // A missing RESPONSE_CODE falls back to 0 and is treated as a successful purchase.
                int responseCode = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_CODE_SUCCESS);
                if (responseCode == BILLING_RESPONSE_CODE_SUCCESS) {
                    try {
                        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                        // The price and the subscription flag come from the tapped SKU rather than
                        // from the purchase data; a type of "subs", compared ignoring case, marks
                        // a subscription.
                        Payment payment = MDRSPaymentUtils.getPayment(purchaseData, mRequestedSku.getPrice(), mRequestedSku.getType().equalsIgnoreCase("subs"));
                        savePayment(payment);
                    } catch (Exception ex) {
                        logger.e(ex);
                        DialogUtils.showErrorOnUIThread(getActivity(), "An error occured during your purchase. \n\nPlease contact us.");
                    }
                } else if (singlePurchase()) {
                    getBaseActivity().finish();
                }
                // Cleared for every billing result, successful or not, so the list accepts taps
                // again.
                mRequestedSku = null;
                break;
        }
    }

    @Override
    protected String getTitle() {
        return "Upgrade to PRO";
    }

    /**
     * Builds each row by inflating a fresh layout without reusing convertView. Name, description
     * and subtitle are rendered through Html.fromHtml, and the subtitle row is hidden when it is
     * blank. The arrow icon is tinted with the application's primary color string, parsed by
     * Color.parseColor, which accepts forms such as "#RRGGBB".
     */
    private static final class Adapter extends ArrayAdapter<BillingSku> {
        private MDRSApplication mMDRSApplication = AppDelegateBase.getInstance().getMdrsApplication();

        private Adapter(Context context) {
            // Resource id 0 is passed because getView inflates its own layout and never uses the
            // adapter's default view.
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            View view = View.inflate(getContext(), R.layout.billing_sku_layout, null);
            ImageView ivIcon = (ImageView) view.findViewById(R.id.ivIcon);
            TextView skuTitle = (TextView) view.findViewById(R.id.skuTitle);
            TextView skuSubtitle = (TextView) view.findViewById(R.id.skuSubtitle);
            TextView skuDescription = (TextView) view.findViewById(R.id.skuDescription);

            BillingSku billingSku = this.getItem(position);
            skuTitle.setText(Html.fromHtml(billingSku.getName()));
            skuDescription.setText(Html.fromHtml(billingSku.getDescription()));
            if(!StringUtils.isBlank(billingSku.getSubtitle())) {
                skuSubtitle.setVisibility(View.VISIBLE);
                skuSubtitle.setText(Html.fromHtml(billingSku.getSubtitle()));
            }
            else {
                skuSubtitle.setVisibility(View.GONE);
            }
            int primaryColor = Color.parseColor(mMDRSApplication.getApplicationColors().getPrimaryColor());
            ivIcon.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.next21, primaryColor));

            return view;
        }
    }
}
