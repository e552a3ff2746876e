/*
 * Receives push messages for an authenticated user and dispatches them on the "data_type" value.
 * "send_sms_task" starts TaskIntentService for the named task, and "xmpp_user_online" starts a
 * forced message sync and records an analytics action. Both cases stamp the last XMPP-online time
 * in LocalPreferences and acquire a wake lock whose id is sent along with the service request.
 * Messages with no data, a blank type or an unknown type are ignored.
 */
package com.ixnenex.sms_over_xmpp.services;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.ServiceBase;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.WakeLockManager;
import com.ixnenex.droidutils.analytics.AnalyticsProvider;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.sms_over_xmpp.core.LocalPreferences;

import java.util.HashMap;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();
    /**
     * These two values are matched against "data_type" with equalsIgnoreCase, so "SEND_SMS_TASK"
     * also matches.
     */
    private static final String DATA_TYPE_SEND_SMS_TASK = "send_sms_task";
    private static final String DATA_TYPE_XMPP_ONLINE = "xmpp_user_online";

    private static final Logger logger= AppDelegateBase.getInstance().getLogger(TAG);

    private static final AnalyticsProvider mAnalyticsProvider = AppDelegateBase.getInstance().getAnalyticsProvider();

    public MyFirebaseMessagingService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // The auth check comes first, so pushes that arrive after logout start no work and record
        // nothing.
        if(!MDRSAuthPreferences.Instance.isAuthenticated()) {
            logger.d("user is not authenticated, returning...");
            return;
        }
        if(remoteMessage.getData()==null)
            return;
        Map<String, String> messageData = remoteMessage.getData();
        String dataType = messageData.get("data_type");
        if (StringUtils.isBlank(dataType))
            return;
        logger.d("Received FCM data_type="+dataType);

        if(dataType.equalsIgnoreCase(DATA_TYPE_SEND_SMS_TASK)){
            String taskId = messageData.get("send_sms_task_id");
            // A send-task push with no task id is dropped before the online time is stamped.
            if(StringUtils.isBlank(taskId))
                return;
            // A send-task push updates the last XMPP-online time in the same way as an online
            // push.
            LocalPreferences.Instance.setLastXmppOnlineDate((System.currentTimeMillis()));
            // The wake lock is acquired while the request is built, so its id travels with the
            // start request.
            ServiceBase.builder()
                    .context(getApplicationContext())
                    .serviceClass(TaskIntentService.class)
                    .action(TaskIntentService.ACTION_NEW_SEND_SMS_TASK)
                    .extra(TaskIntentService.EXTRA_SEND_SMS_TASK_ID, taskId)
                    .wakelockId(WakeLockManager.acquireWakeLock())
                    .start();
        }
        else if(dataType.equalsIgnoreCase(DATA_TYPE_XMPP_ONLINE)){
            String xmppResource = messageData.get("xmpp_resource");
            LocalPreferences.Instance.setLastXmppOnlineDate(System.currentTimeMillis());
            // trigger a forced message sync
            ServiceBase.builder()
                    .context(getApplicationContext())
                    .serviceClass(TaskIntentService.class)
                    .action(TaskIntentService.ACTION_SYNC_MESSAGES)
                    .extra(TaskIntentService.EXTRA_FORCE_SYNC_MESSAGES, true)
                    .wakelockId(WakeLockManager.acquireWakeLock())
                    .start();

            Map<String, Object> props = new HashMap<>();
            // The resource is added only when it is non-blank, so the action may be recorded with
            // empty properties.
            if(!StringUtils.isBlank(xmppResource))
                props.put("xmpp_resource", xmppResource);
            mAnalyticsProvider.recordAction("xmpp_user_online", props);
        }
    }
}
