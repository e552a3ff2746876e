package com.ixnenex.sms_over_xmpp.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;

import standin.playstore.PlayStoreBillingService;

/**
 * Host part: the phone's Play Store billing service (stubs/standin/playstore), bound as the code binds it, and its
 * purchase screen. The store answers unpaid; {@link Paid}, here among the tests alone, sets it to paid.
 */
public final class PlayStoreHost {

    private PlayStoreHost() {
    }

    /** bindService with the code's intent (action BIND, package com.android.vending) reaches this service. */
    public static void install(PlayStoreBillingService service) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(PlayStoreBillingService.ACTION_BIND).setPackage(PlayStoreBillingService.PACKAGE),
                new ComponentName(PlayStoreBillingService.PACKAGE, PlayStoreBillingService.class.getName()), service);
    }

    /** Opens the purchase screen of the buyer's last buy intent and hands the screen's result back to the buyer. */
    public static void runPurchaseScreen(Activity buyer) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowActivity.IntentSenderRequest request = ScreenHost.await(() -> shadowOf(buyer).getLastIntentSenderRequest(), "a buy intent");
        request.send();
        Intent intent = shadowOf(app).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        shadowOf(buyer).callOnActivityResult(request.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Host.idleMainLooper();
    }

    /** The purchase data of an order of this SKU, as the store hands it back (the code reads it unverified). */
    static String purchaseData(String orderId, String sku, String developerPayload) {
        return "{\"orderId\":\"" + orderId + "\",\"packageName\":\"com.ixnenex.sms_over_xmpp\",\"productId\":\"" + sku
                + "\",\"purchaseTime\":1700000000000,\"purchaseState\":0,\"developerPayload\":\"" + developerPayload
                + "\",\"purchaseToken\":\"token-" + orderId + "\"}";
    }

    /** A paid Play account: it owns the in-app items named, and a buy completes. */
    public static class Paid extends PlayStoreBillingService {
        private final List<String> ownedSkus;

        public Paid(String... ownedSkus) {
            super(RuntimeEnvironment.getApplication());
            this.ownedSkus = Arrays.asList(ownedSkus);
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle purchases = super.getPurchases(apiVersion, packageName, type, continuationToken);
            if (type.equals("inapp")) {
                for (int i = 0; i < ownedSkus.size(); i++) {
                    String sku = ownedSkus.get(i);
                    purchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").add(sku);
                    purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(purchaseData("GPA.1111-" + i, sku, "desksms"));
                    purchases.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add("signature");
                }
            }
            return purchases;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            return buyIntent(PaidPurchaseScreen.class, sku, type, developerPayload);
        }
    }

    /** The purchase screen of a paid account: the buy completes with the order's data and signature. */
    public static class PaidPurchaseScreen extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent buy = getIntent();
            setResult(RESULT_OK, new Intent()
                    .putExtra("RESPONSE_CODE", PlayStoreBillingService.BILLING_RESPONSE_RESULT_OK)
                    .putExtra("INAPP_PURCHASE_DATA", purchaseData("GPA.3333-4444", buy.getStringExtra("sku"), buy.getStringExtra("developerPayload")))
                    .putExtra("INAPP_DATA_SIGNATURE", "signature"));
            finish();
        }
    }
}
