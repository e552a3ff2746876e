/*
 * Binds to the Play in-app billing service and blocks the calling thread until the binder arrives.
 * The result is a PlaystoreBillingContainer holding the service and the ServiceConnection the
 * caller needs in order to unbind later. The anonymous connection stores the typed service
 * interface in that shared container and then releases a one-shot latch, which the calling method
 * waits on for up to 60 seconds.
 */
package com.ixnenex.droidutils.billing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.logging.Logger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Helper class for interacting with the Billing API
 *
 */
public final class BillingUtils {

    private static final String                      TAG    = BillingUtils.class.getSimpleName();
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);

    private BillingUtils() {
    }

    public static PlaystoreBillingContainer getBoundBillingService(Context context) throws TimeoutException, InterruptedException {

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");

        // A count of one means the first onServiceConnected call releases the waiting thread.
        final CountDownLatch latch = new CountDownLatch(1);

        final PlaystoreBillingContainer container = new PlaystoreBillingContainer();

        ServiceConnection serviceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                IInAppBillingService mService = IInAppBillingService.Stub.asInterface(service);
                container.setBillingService(mService);
                latch.countDown();

            }
        };

        // Connection callbacks are delivered on the main thread, so this method must run on a
        // background thread, or the wait below always times out.
        context.bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE);

        //wait till the billingservice has been initialized
        boolean completed = latch.await(60, TimeUnit.SECONDS);

        if (! completed) {
            throw new TimeoutException("billing service didnt respond in 60 secs");
        }

        // The connection is stored only after a successful wait, which is what lets
        // getPaymentsFromPlaystore unbind it afterwards.
        container.setServiceConnection(serviceConn);

        return container;

    }
}
