/*
 * Runs as a sticky service that, for an authenticated user, watches the SMS/MMS provider and
 * listens for new send-SMS tasks and XMPP online changes. Each event becomes a TaskIntentService
 * request that carries a freshly acquired wake lock id. Content changes ask for a normal sync,
 * online events for a forced sync, and new tasks for the send-task action. Registrations made in
 * onCreate are undone in onDestroy, guarded by mCreated.
 */
package com.ixnenex.sms_over_xmpp.services;

import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.ServiceBase;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.WakeLockManager;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.sms_over_xmpp.core.LocalPreferences;
import com.ixnenex.sms_over_xmpp.models.SendSmsTask;
import com.ixnenex.sms_over_xmpp.repositories.MessageRepository;
import com.ixnenex.sms_over_xmpp.repositories.SendSmsTaskListener;
import com.ixnenex.sms_over_xmpp.repositories.XmppOnlineUsersRepository;
import com.ixnenex.sms_over_xmpp.repositories.XmppUserOnlineStatusListener;

public class SmsContentObserverService extends ServiceBase implements SendSmsTaskListener, XmppUserOnlineStatusListener {
    /**
     * This is registered with notifyForDescendants set to true, so changes to URIs under it also
     * fire the observer.
     */
    private final Uri mSmsMmsUri = Uri.parse("content://mms-sms");
    private SMSContentObserver mSmsContentObserver;
    private static final String TAG = SmsContentObserverService.class.getSimpleName();
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);
    /**
     * The tokens returned at registration are the only handles used to unregister in onDestroy.
     */
    private String mSendSmsTaskListenerToken;
    private String mXmppOnlineStatusListenerToken;
    /**
     * This is set only at the end of onCreate, after all three registrations, so a service that
     * stopped itself for a logged-out user unregisters nothing.
     */
    private boolean mCreated = false;

    public SmsContentObserverService(){

    }

    @Override
    public void onCreate(){
        super.onCreate();
        logger.d("oncreate");
        if(!MDRSAuthPreferences.Instance.isAuthenticated()) {
            logger.d("sync service started while user is logged out, stop self.");
            // Returning here leaves the observer and both tokens null and mCreated false.
            stopSelf();
            return;
        }
        // The observer's constructor already starts one sync, so a message sync is requested
        // before the observer is registered.
        mSmsContentObserver =new SMSContentObserver();
        getContentResolver().registerContentObserver(mSmsMmsUri, true, mSmsContentObserver);
        // The listener is registered under "desksms" and the current user name, with this service
        // as the callback.
        mSendSmsTaskListenerToken = MessageRepository.Instance.registerSendSmsTaskListener("desksms", MDRSAuthPreferences.Instance.getUserName(), this);
        mXmppOnlineStatusListenerToken = XmppOnlineUsersRepository.Instance.registerUserOnlineStatusListener(this);
        mCreated =true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY lets the system recreate the service after it is killed, and onCreate then
        // runs the auth check again.
        return START_STICKY;
    }

    @Override
    public void onNewSendSmsTask(SendSmsTask sendSmsTask) {
        ServiceBase.builder()
                .context(AppDelegateBase.getInstance().getApplicationContext())
                .serviceClass(TaskIntentService.class)
                .action(TaskIntentService.ACTION_NEW_SEND_SMS_TASK)
                .extra(TaskIntentService.EXTRA_SEND_SMS_TASK_ID, sendSmsTask.getId())
                .extra(WakeLockManager.EXTRA_WAKELOCK_ID, WakeLockManager.acquireWakeLock())
                .start();
    }

    @Override
    public void onNewSendSmsTaskError(Exception e) {
        logger.e(e);
    }

    @Override
    public void onXmppUserOnlineStatusChanged(boolean isOnline) {
        // Only a change to online triggers work; a change to offline is only logged.
        if(isOnline) {
            LocalPreferences.Instance.setLastXmppOnlineDate(System.currentTimeMillis());
            logger.d("xmpp user is online, syncing messages");
            ServiceBase.builder()
                    .context(AppDelegateBase.getInstance().getApplicationContext())
                    .serviceClass(TaskIntentService.class)
                    .action(TaskIntentService.ACTION_SYNC_MESSAGES)
                    .extra(TaskIntentService.EXTRA_FORCE_SYNC_MESSAGES, true)
                    .extra(WakeLockManager.EXTRA_WAKELOCK_ID, WakeLockManager.acquireWakeLock())
                    .start();
        }
        else {
            logger.d("xmpp user is offline");
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        logger.d("ondestroy");
        // Without this guard, onDestroy after an early stopSelf would try to unregister null
        // tokens.
        if(mCreated) {
            if(mSmsContentObserver!=null)
                getContentResolver().unregisterContentObserver(mSmsContentObserver);
            MessageRepository.Instance.unregisterSendSmsTaskListener(mSendSmsTaskListenerToken);
            XmppOnlineUsersRepository.Instance.unregisterUserOnlineStatusListener(mXmppOnlineStatusListenerToken);
        }
    }

    public static class SMSContentObserver extends ContentObserver {
        private static final String TAG = "SMSContentObserver";

        /**
         * The constructor calls onChange(false) itself, so each new observer immediately requests
         * one sync.
         */
        public SMSContentObserver() {
            // new Handler() binds to the looper of the calling thread, here the main thread
            // because the observer is built in onCreate.
            super(new Handler());
            onChange(false);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // This checks only for a non-blank user name, not isAuthenticated, before requesting a
            // sync.
            if(StringUtils.isBlank(MDRSAuthPreferences.Instance.getUserName())) {
                return;
            }
            // starting the task IntentService will sync messages...
            ServiceBase.builder()
                    .context(AppDelegateBase.getInstance().getApplicationContext())
                    .serviceClass(TaskIntentService.class)
                    .action(TaskIntentService.ACTION_SYNC_MESSAGES)
                    .extra(WakeLockManager.EXTRA_WAKELOCK_ID, WakeLockManager.acquireWakeLock())
                    .start();
        }
    }
}
