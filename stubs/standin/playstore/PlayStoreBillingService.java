// Stand-in for the Play Store's in-app billing service (API version 3), the side behind IInAppBillingService that the
// code binds (not available here): written from this project's callers (BillingUtils, MDRSPaymentUtils,
// MDRSCommonsApiBillingFragment), for runs and tests on this machine.
package standin.playstore;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

/**
 * The billing service of a Play account that has bought nothing: getPurchases lists no items, and the buy intent opens
 * a purchase screen that never completes (PlayStoreBuyActivity). The host binds it under the intent the code binds:
 * action {@link #ACTION_BIND}, package {@link #PACKAGE}.
 */
public class PlayStoreBillingService extends IInAppBillingService.Stub {

    public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    private final Context context;

    public PlayStoreBillingService(Context context) {
        this.context = context.getApplicationContext();
    }

    /** RESPONSE_CODE OK with empty item, data and signature lists. */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle purchases = new Bundle();
        purchases.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        purchases.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        purchases.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        purchases.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return purchases;
    }

    /** RESPONSE_CODE OK and a BUY_INTENT that opens the given purchase screen for the SKU. */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return buyIntent(PlayStoreBuyActivity.class, sku, type, developerPayload);
    }

    protected Bundle buyIntent(Class<?> purchaseScreen, String sku, String type, String developerPayload) {
        Intent intent = new Intent(context, purchaseScreen)
                .putExtra("sku", sku)
                .putExtra("type", type)
                .putExtra("developerPayload", developerPayload);
        Bundle buy = new Bundle();
        buy.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        return buy;
    }
}
