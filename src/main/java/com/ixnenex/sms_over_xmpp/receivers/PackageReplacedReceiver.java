/*
 * Handles the package-replaced broadcast by reading the server client app version from local
 * preferences. If that version is exactly -1, it asks the task service to sign the user out,
 * flagging the request as wakeful; any other value leaves the receiver doing nothing.
 */
package com.ixnenex.sms_over_xmpp.receivers;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.ixnenex.droidutils.ServiceBase;
import com.ixnenex.droidutils.SystemUtils;
import com.ixnenex.sms_over_xmpp.core.LocalPreferences;
import com.ixnenex.sms_over_xmpp.services.TaskIntentService;

public class PackageReplacedReceiver extends WakefulBroadcastReceiver {
    public PackageReplacedReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
        SystemUtils.getAppVersion();
        int serverClientAppVersion = LocalPreferences.Instance.getServerClientAppVersion();

        // The match is exact, so -1 is the only value that leads to sign-out, and other negative
        // numbers do not.
        if (serverClientAppVersion == -1) {
            ServiceBase.builder()
                    .context(context)
                    .serviceClass(TaskIntentService.class)
                    .action(TaskIntentService.ACTION_USER_SIGN_OUT)
                    .extra(TaskIntentService.EXTRA_WAKEFUL_BROADCAST_RECEIVER, true)
                    .start();
        }
    }
}
