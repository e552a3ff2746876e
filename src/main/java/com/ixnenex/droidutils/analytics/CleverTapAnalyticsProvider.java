/*
 * Forwards analytics calls to the CleverTap SDK. The constructor registers the SDK's activity
 * lifecycle callback on the Application. initialize then stores the shared CleverTapAPI instance
 * in mCleverTapAPI, and every other method uses that field, so initialize must run first. Profile
 * updates and events are built as string-keyed maps and pushed through the SDK's profile and event
 * channels.
 */
package com.ixnenex.droidutils.analytics;

import android.app.Application;
import android.util.Log;

import com.clevertap.android.sdk.ActivityLifecycleCallback;
import com.clevertap.android.sdk.CleverTapAPI;
import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.api.mdrscommons.Payment;

import java.util.HashMap;
import java.util.Map;

public class CleverTapAnalyticsProvider implements AnalyticsProvider {

    private static final String TAG = CleverTapAnalyticsProvider.class.getSimpleName();

    protected CleverTapAPI mCleverTapAPI;

    public CleverTapAnalyticsProvider(Application application) {
        ActivityLifecycleCallback.register(application);
    }

    @Override
    public void initialize(Application application) {

        // Any exception from getInstance or enablePersonalization is only logged at debug level.
        // In that case mCleverTapAPI keeps whatever it held before.
        try {
            mCleverTapAPI = CleverTapAPI.getInstance(application.getApplicationContext());
            mCleverTapAPI.enablePersonalization();

            // The SDK debug level is raised to 1 only when the app delegate reports a debug build.
            if(AppDelegateBase.getInstance().isDebug()) {
                CleverTapAPI.setDebugLevel(1);
            }

        } catch(Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    @Override
    public void setUserProfile(String userId, String email) {
        HashMap<String, Object> profileUpdate = new HashMap<>();
        profileUpdate.put("Username", userId);
        profileUpdate.put("Email", email);
        mCleverTapAPI.profile.push(profileUpdate);
        // Flushes right after the profile push, so the update goes out without waiting for a
        // separate flush() call.
        mCleverTapAPI.flush();
    }

    @Override
    public void recordAction(String action) {
        mCleverTapAPI.event.push(action);
    }

    @Override
    public void recordAction(String action, Map<String, Object> attributes) {
        mCleverTapAPI.event.push(action, attributes);
    }

    @Override
    public void recordPayment(Payment payment) {
        // Builds a CleverTap "Charged" event. Currency and payment mode are fixed strings, the
        // amount is the paid amount passed through StringUtils.decimalOnly, and the order number
        // is the charge id.
        HashMap<String, Object> chargeDetails = new HashMap<>();
        chargeDetails.put("Amount", StringUtils.decimalOnly(payment.getPaidAmount()));
        chargeDetails.put("Currency", "USD");
        chargeDetails.put("Payment Mode", "GooglePlay");
        chargeDetails.put("Charged ID", payment.getOrderNumber());
        mCleverTapAPI.event.push("Charged", chargeDetails);
    }

    @Override
    public void flush() {
        mCleverTapAPI.flush();
    }

}
