package com.ixnenex.droidutils.billing;

import android.content.ServiceConnection;

import com.android.vending.billing.IInAppBillingService;

/**
 * Holds a bound Play Store billing service together with the connection that must be passed to
 * unbindService when the caller is done. The service is set on the binder thread and read on
 * the caller's thread, hence volatile.
 */
public class PlaystoreBillingContainer {

    private volatile IInAppBillingService billingService;
    private volatile ServiceConnection serviceConnection;

    public IInAppBillingService getBillingService() {
        return billingService;
    }

    public void setBillingService(IInAppBillingService billingService) {
        this.billingService = billingService;
    }

    public ServiceConnection getServiceConnection() {
        return serviceConnection;
    }

    public void setServiceConnection(ServiceConnection serviceConnection) {
        this.serviceConnection = serviceConnection;
    }
}
