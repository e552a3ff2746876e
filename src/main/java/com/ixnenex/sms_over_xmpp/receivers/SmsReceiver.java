/*
 * On an SMS broadcast, checks that a user name is stored, then starts the SMS content observer
 * service and requests a message sync from the task service. Unlike the MMS receiver, it attaches
 * the received broadcast intent under EXTRA_RECEIVED_SMS_INTENT, so the task service gets the
 * original SMS broadcast. It also sends a 3-second value in EXTRA_SLEEP_BEFORE_SYNC_SECONDS and
 * the wakeful-receiver flag.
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

public class SmsReceiver extends WakefulBroadcastReceiver {

    private static final String TAG = "SmsReceiver";
    /**
     * The logger is created at class load from the application delegate instance, which must
     * already exist at that point.
     */
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);

    public SmsReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.d("sms received");
        // If no user is logged in then return immediately
        if (StringUtils.isBlank(MDRSAuthPreferences.Instance.getUserName())) {
            // This is the same blank-user-name check as in MmsReceiver; on failure, nothing is
            // started and the intent is dropped.
            logger.d("received message but no user is logged in.");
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
                .extra(TaskIntentService.EXTRA_RECEIVED_SMS_INTENT, intent)
                .extra(TaskIntentService.EXTRA_SLEEP_BEFORE_SYNC_SECONDS, 3)
                .extra(TaskIntentService.EXTRA_WAKEFUL_BROADCAST_RECEIVER, true)
                .start();
    }
}
