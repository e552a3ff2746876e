/*
 * Syncs the signed-in user's Google Play purchases with the MDRS commons API. restorePurchases
 * loads the user with the stored auth token and deletes every server payment whose provider is
 * google_play. It then reads current purchases from the bound billing service through
 * getPaymentsFromPlaystore and saves each one back. getPaymentsFromPlaystore asks for both in-app
 * and subscription purchases, turns each purchase JSON into a Payment with getPayment, and unbinds
 * the service in its finally block once binding has returned. The Retrofit calls are synchronous,
 * so callers must be off the main thread.
 */
package com.ixnenex.droidutils.billing;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.ApplicationUtils;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.analytics.AnalyticsProvider;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApiResponse;
import com.ixnenex.droidutils.api.mdrscommons.MDRSCommonsApi;
import com.ixnenex.droidutils.api.mdrscommons.Payment;
import com.ixnenex.droidutils.api.mdrscommons.User;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.logging.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Persistent Subscription helper
 *
 */
public final class MDRSPaymentUtils {


    private static final String           TAG = MDRSPaymentUtils.class.getSimpleName();
    /**
     * The logger, API client and analytics provider are fetched once from the application delegate
     * when the class loads.
     */
    private static final  Logger logger = AppDelegateBase.getInstance()
                                                        .getLogger(TAG);;
    private static final MDRSCommonsApi mCommonsApi = AppDelegateBase.getInstance()
                                                                     .getMdrsCommonsApi();
    private static final AnalyticsProvider mAnalyticsProvider = AppDelegateBase.getInstance()
                                                                               .getAnalyticsProvider();

    /**
     * These purchase type strings are passed to getPurchases, which is called once per type.
     */
    public static final String PURCHASE_TYPE_SUBSCRIPTION = "subs";
    public static final String PURCHASE_TYPE_INAPP        = "inapp";

    /**
     * The in-app billing API version sent with each getPurchases call.
     */
    public static final int    BILLING_VERSION            = 3;

    private MDRSPaymentUtils() {
    }

    /**
     * Order matters: old google_play records are removed before the store is read, so if reading
     * or saving fails later, the deletions already made stay in place. Any failed server response
     * throws, with the error body as its message. The returned list is what was read from the
     * store and saved.
     */
    public static List<Payment> restorePurchases(Context context) throws Exception {
        String authToken = MDRSAuthPreferences.Instance.getAuthToken();

        Response<MDRSApiResponse<User>> userResponse = mCommonsApi.getSelfUser(authToken)
                                                                  .execute();

        if (! userResponse.isSuccess()) {
            throw new Exception(userResponse.errorBody()
                                            .string());
        }

        User user = userResponse.body()
                                .getResult();

        List<Payment> payments = user.getPayments();
        // Payments with no provider or another provider are kept. Only google_play entries,
        // matched case-insensitively, are deleted and then re-saved from the store.
        for (Payment payment : payments) {

            if (payment.getPaymentProvider() != null && payment.getPaymentProvider()
                                                               .equalsIgnoreCase("google_play")) {
                Response<MDRSApiResponse> deleteResponse = mCommonsApi.deleteUserPayment(authToken,
                                                                                        payment.getId())
                                                                      .execute();
                if (! deleteResponse.isSuccess()) {
                    throw new Exception(deleteResponse.errorBody()
                                                      .toString());
                }
            }
        }

        payments = getPaymentsFromPlaystore(context);

        // Saving stops at the first failure, leaving earlier payments saved and later ones unsent.
        for (Payment p : payments) {
            Response<MDRSApiResponse<Payment>> paymentResponse = AppDelegateBase.getInstance()
                                                                                .getMdrsCommonsApi()
                                                                                .savePayment(authToken,
                                                                                             p)
                                                                                .execute();
            if (! paymentResponse.isSuccess()) {
                throw new IOException(paymentResponse.errorBody()
                                                     .string());
            }
        }

        return payments;
    }

    /**
     * Returns in-app purchases first, then subscriptions. The list is empty when both queries
     * report a non-zero response code. A RemoteException from either query propagates after the
     * service is unbound.
     */
    public static List<Payment> getPaymentsFromPlaystore(Context context) throws TimeoutException, InterruptedException, RemoteException {

        List<Payment> playStorePayments = new ArrayList<>();
        PlaystoreBillingContainer container = null;
        try {
            container = BillingUtils.getBoundBillingService(context);
            IInAppBillingService service = container.getBillingService();

            // A null continuation token requests the purchase list from the start.
            Bundle inAppPurchases = service.getPurchases(BILLING_VERSION, ApplicationUtils.getPackageName(), PURCHASE_TYPE_INAPP, null);
            Bundle subscriptionPurchases = service.getPurchases(BILLING_VERSION, ApplicationUtils.getPackageName(), PURCHASE_TYPE_SUBSCRIPTION, null);

            List<Payment> inAppPayments = getPaymentsFromPlaystoreBundle(inAppPurchases, false);
            // The flag marks subscription entries as auto-renewing and in-app entries as not.
            List<Payment> subscriptionPayments = getPaymentsFromPlaystoreBundle(subscriptionPurchases, true);

            if (inAppPayments != null) {
                playStorePayments.addAll(inAppPayments);
            }
            if (subscriptionPayments != null) {
                playStorePayments.addAll(subscriptionPayments);
            }

        } finally {
            if (container != null && container.getServiceConnection() != null) {
                context.unbindService(container.getServiceConnection());
            }
        }


        return playStorePayments;
    }

    /**
     * Converts one getPurchases bundle into payments, each carrying "restore_purchase" in its paid
     * amount field.
     */
    private static List<Payment> getPaymentsFromPlaystoreBundle(Bundle inAppPurchases, boolean isAutoRenewing) {
        List<Payment> payments = new ArrayList<>();
        // RESPONSE_CODE 0 is the billing API's success code; any other value yields an empty list
        // instead of an error.
        int response = inAppPurchases.getInt("RESPONSE_CODE");
        if (response != 0) {
           return payments;
        }

        // The item, data and signature lists are parallel: index i in each describes the same
        // purchase, so the loop reads the data list by the item list's index.
        ArrayList<String> ownedSkus = inAppPurchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
        ArrayList<String> purchaseDataList = inAppPurchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

        ArrayList<String> signatureList = inAppPurchases.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

        for (int i = 0; i < ownedSkus.size(); i++) {
            String sku = ownedSkus.get(i);
            String purchaseData = purchaseDataList.get(i);

            try {
                // A purchase whose JSON fails to parse is logged and skipped, so the remaining
                // purchases are still returned.
                Payment payment = getPayment(purchaseData, "restore_purchase", isAutoRenewing);
                payments.add(payment);
            } catch (JSONException e) {
                logger.e(e);
            }

        }
        return payments;

    }

    /**
     * Builds a Payment from one purchase JSON string. Missing fields become null, except
     * purchaseState and purchaseTime, which default to 0. For example,
     * {"productId":"p1","purchaseToken":"t"} gives sku p1, token t, state 0, create date 0 and a
     * random order number.
     */
    public static Payment getPayment(String orderData, String paidAmount, boolean isAutoRenewing) throws JSONException {
        JSONObject jsonObject = new JSONObject(orderData);
        String productId = jsonObject.optString("productId", null);
        String orderId = jsonObject.optString("orderId", null);
        String purchaseToken = jsonObject.optString("purchaseToken", null);
        String developerPayload = jsonObject.optString("developerPayload", null);
        int purchaseState = jsonObject.optInt("purchaseState", 0);
        Long purchaseTime = jsonObject.optLong("purchaseTime", 0);

        // Without an order id, a random UUID takes its place so the payment still gets an id. A
        // new one is made on each call, so the same purchase read twice gets different ids.
        if (StringUtils.isBlank(orderId)) {
            orderId = UUID.randomUUID()
                          .toString();
        }

        String appName = AppDelegateBase.getInstance()
                                        .getMdrsApplication()
                                        .getName();


        // The payment id is the order id passed through StringUtils.alphaNumberic, while the order
        // number keeps the raw value.
        String id = StringUtils.alphaNumberic(orderId);

        Payment payment = new Payment();
        payment.setId(id);
        payment.setAppname(appName);
        payment.setUsername(MDRSAuthPreferences.Instance.getUserName());
        // restorePurchases selects the payments it deletes by this provider value.
        payment.setPaymentProvider("google_play");
        payment.setOrderNumber(orderId);
        payment.setPaymentToken(purchaseToken);
        payment.setDeveloperPayload(developerPayload);
        payment.setPaymentState(purchaseState);
        payment.setBillingSku(productId);
        payment.setAutoRenewing(isAutoRenewing);
        payment.setUtcCreateDate(purchaseTime);
        payment.setPaidAmount(paidAmount);
        return payment;
    }

}
