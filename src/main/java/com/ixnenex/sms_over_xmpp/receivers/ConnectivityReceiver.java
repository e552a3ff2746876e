/*
 * Logs every connectivity broadcast. Only when the device is online and the user is authenticated
 * does it start the SMS content observer service and then request a message sync from the task
 * service. Going offline or being signed out leaves just the log line.
 */
package com.ixnenex.sms_over_xmpp.receivers;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.NetworkUtils;
import com.ixnenex.droidutils.ServiceBase;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.sms_over_xmpp.services.SmsContentObserverService;
import com.ixnenex.sms_over_xmpp.services.TaskIntentService;

public class ConnectivityReceiver extends WakefulBroadcastReceiver {

    private static final String TAG = "ConnectivityReceiver";
    /**
     * The logger is fetched once from the application delegate when the class loads, so that
     * delegate must be available before this receiver is first used.
     */
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);

    public ConnectivityReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.d("connectivity changed");
        // Connectivity changed and the device is online and the user is logged in
        if (NetworkUtils.isOnline() && MDRSAuthPreferences.Instance.isAuthenticated()) {
            // Both conditions must hold: being online with no login, or logged in while offline,
            // starts neither service.
            logger.d("syncing messages through connectivity change");
            ServiceBase.builder()
                    .context(context)
                    .serviceClass(SmsContentObserverService.class)
                    .start();
            // This is the same sync request the boot receiver sends: the action and the wakeful
            // flag, with no delay and no SMS intent attached.
            ServiceBase.builder()
                    .context(context)
                    .serviceClass(TaskIntentService.class)
                    .action(TaskIntentService.ACTION_SYNC_MESSAGES)
                    .extra(TaskIntentService.EXTRA_WAKEFUL_BROADCAST_RECEIVER, true)
                    .start();
        }
    }
}
