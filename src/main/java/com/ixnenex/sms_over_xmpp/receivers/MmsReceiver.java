/*
 * On an MMS broadcast, checks that a user name is stored, then starts the SMS content observer
 * service and asks the task service to sync messages. The request carries a 3-second value in
 * EXTRA_SLEEP_BEFORE_SYNC_SECONDS and the wakeful-receiver flag. Unlike SmsReceiver, it does not
 * forward the incoming intent.
 */
package com.ixnenex.sms_over_xmpp.receivers;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.ServiceBase;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.sms_over_xmpp.services.SmsContentObserverService;
import com.ixnenex.sms_over_xmpp.services.TaskIntentService;

public class MmsReceiver extends WakefulBroadcastReceiver {

    private static final String TAG = "MmsReceiver";
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);

    public MmsReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.d("mms received");
        // If no user is logged in then return immediately
        if (StringUtils.isBlank(MDRSAuthPreferences.Instance.getUserName())) {
            // Login is judged only by a non-blank user name here, not by isAuthenticated as in the
            // boot and connectivity receivers.
            logger.d("received mms but no user is logged in.");
            // Returning here means that while signed out, neither the observer service nor the
            // sync is started.
            return;
        }
        // Register a ContentObserver for SMS.
        ServiceBase.builder()
                .context(context)
                .serviceClass(SmsContentObserverService.class)
                .start();
        // Start the service which sends messages to the server
        ServiceBase.builder()
                .context(context)
                .serviceClass(TaskIntentService.class)
                .action(TaskIntentService.ACTION_SYNC_MESSAGES)
                .extra(TaskIntentService.EXTRA_SLEEP_BEFORE_SYNC_SECONDS, 3)
                .extra(TaskIntentService.EXTRA_WAKEFUL_BROADCAST_RECEIVER, true)
                .start();
    }
}
