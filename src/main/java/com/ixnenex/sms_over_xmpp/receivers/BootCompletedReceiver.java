/*
 * When the boot broadcast arrives and the stored authentication reports a logged-in user, starts
 * the SMS content observer service first and then asks the task service to sync messages, flagging
 * the request as coming from a wakeful receiver. Without authentication it starts nothing.
 */
package com.ixnenex.sms_over_xmpp.receivers;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.ixnenex.droidutils.ServiceBase;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.sms_over_xmpp.services.SmsContentObserverService;
import com.ixnenex.sms_over_xmpp.services.TaskIntentService;

public class BootCompletedReceiver extends WakefulBroadcastReceiver {

    public BootCompletedReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Login is judged here by isAuthenticated, whereas the SMS and MMS receivers check only
        // that the stored user name is not blank.
        if (MDRSAuthPreferences.Instance.isAuthenticated()) {
            // Register a ContentObserver.
            ServiceBase.builder()
                    .context(context)
                    .serviceClass(SmsContentObserverService.class)
                    .start();

            // Start the service which sends messages to the server
            ServiceBase.builder()
                    .context(context)
                    .serviceClass(TaskIntentService.class)
                    .action(TaskIntentService.ACTION_SYNC_MESSAGES)
                    .extra(TaskIntentService.EXTRA_WAKEFUL_BROADCAST_RECEIVER, true)
                    .start();
        }
    }
}
