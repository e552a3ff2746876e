/*
 * Runs queued background jobs one at a time on the worker thread of an IntentService, choosing a
 * handler by the intent's action string: message sync, initial sync, contact sync, outgoing send
 * tasks, attachment and file uploads, and sign-out. A static "current action" value and a static
 * list of weakly held listeners let screens see which job is running. Each intent first clears
 * that value and drops any foreground notification, then runs its handler, then releases the
 * wakeful-receiver lock and any WakeLockManager lock passed with it. The upload handlers run only
 * for the signed-in user the job was scheduled for, and hand failures back to SyncGcmTaskService
 * for a later retry. A send task moves from status 0 to 1 before sending and to 2 or 3 afterwards,
 * and a forced sync always follows.
 */
package com.ixnenex.sms_over_xmpp.services;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.util.Pair;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.facebook.appevents.AppEventsLogger;
import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.BundleBuilder;
import com.ixnenex.droidutils.FileUtils;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.WakeLockManager;
import com.ixnenex.droidutils.analytics.AnalyticsProvider;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.aws.MDRSS3Utils;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.phone.Conversation;
import com.ixnenex.droidutils.phone.MmsSmsUtils;
import com.ixnenex.droidutils.phone.Recipient;
import com.ixnenex.droidutils.phone.Sms;
import com.ixnenex.droidutils.phone.SmsAttachment;
import com.ixnenex.droidutils.phone.SmsSendResult;
import com.ixnenex.droidutils.phone.SmsUtils;
import com.ixnenex.droidutils.threading.ThreadUtils;
import com.ixnenex.sms_over_xmpp.BuildConfig;
import com.ixnenex.sms_over_xmpp.R;
import com.ixnenex.sms_over_xmpp.core.ContactsProvider;
import com.ixnenex.sms_over_xmpp.core.SyncProvider;
import com.ixnenex.sms_over_xmpp.core.UserProvider;
import com.ixnenex.sms_over_xmpp.models.KeyMapping;
import com.ixnenex.sms_over_xmpp.models.SendSmsTask;
import com.ixnenex.sms_over_xmpp.repositories.ConversationRepository;
import com.ixnenex.sms_over_xmpp.repositories.KeyMappingRepository;
import com.ixnenex.sms_over_xmpp.repositories.MessageRepository;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * IntentService delivers intents to onHandleIntent one by one on a single worker thread and stops
 * itself once the queue is empty, so no two handlers here ever overlap.
 */
public class TaskIntentService extends IntentService {

    /**
     * Callers set these as the intent action; onHandleIntent matches them with equalsIgnoreCase,
     * so case differences still dispatch.
     */
    public static final String ACTION_SYNC_MESSAGES = "sync_messages";
    public static final String ACTION_NEW_SEND_SMS_TASK = "new_send_sms_task";
    public static final String ACTION_UPLOAD_MESSAGE_ATTACHMENT = "upload_message_attachment";
    public static final String ACTION_FILE_UPLOAD = "file_upload";
    public static final String ACTION_USER_SIGN_OUT = "user_sign_out";
    public static final String ACTION_SYNC_CONTACTS = "upload_contact_pictures_task";
    public static final String ACTION_SYNC_INITIAL_MESSAGES = "sync_initial_messages";

    /**
     * Extra keys read by the handlers below; where an extra is missing, each read falls back to
     * its default (0, false or null).
     */
    public static final String EXTRA_SEND_SMS_TASK_ID = "send_sms_task_id";
    public static final String EXTRA_WAKEFUL_BROADCAST_RECEIVER = "wakeful_broadcast_receiver";
    public static final String EXTRA_RECEIVED_SMS_INTENT = "received_sms_intent";
    public static final String EXTRA_SLEEP_BEFORE_SYNC_SECONDS = "sleep_before_sync_seconds";
    public static final String EXTRA_FORCE_SYNC_MESSAGES = "force_sync_messages";
    public static final String EXTRA_CONTACTS = "contacts";

    private static final String TAG = TaskIntentService.class.getSimpleName();
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);

    private static final AnalyticsProvider mAnalyticsProvider;
    /**
     * Action the worker is running, or null when idle; it is replayed to each listener at
     * registration so a screen opened mid-job still shows it.
     */
    private static ActionDetails currentActionDetails = null;

    /**
     * Weak references keep registered listeners from being held alive by this static list. Cleared
     * entries stay in the list and are skipped when listeners are notified. A copy-on-write list,
     * so the UI may register or unregister while the worker thread notifies.
     */
    private static List<WeakReference<ActionListener>> actionListeners = new CopyOnWriteArrayList<>();

    /**
     * Fixed id shared by every foreground notification here, so a later startForeground call
     * replaces the earlier notification instead of adding a second one.
     */
    private static final int ONGOING_NOTIFICATION_ID = 10010;

    /**
     * Created once per service instance in onCreate and used only after a send succeeds.
     */
    private AppEventsLogger facebookEventsLogger = null;

    static {
        mAnalyticsProvider = AppDelegateBase.getInstance().getAnalyticsProvider();
    }

    public TaskIntentService() {
        super("AirText_Task_Intent_Service");

        // With redelivery on, if the process dies before onHandleIntent returns, the system
        // restarts the service and delivers the most recent intent again, so a handler can see the
        // same intent twice.
        setIntentRedelivery(true);
    }

    /**
     * Only a weak reference is stored, so the caller must keep its own strong reference or the
     * listener can be collected and silently skipped. Registering the same listener twice adds two
     * entries and it is then notified twice.
     */
    public static void registerActionListener(ActionListener l) {
        actionListeners.add(new WeakReference<>(l));

        // Replays the running action at once; the callback runs on the registering thread, before
        // this method returns.
        if (currentActionDetails != null) {
            l.onAction(currentActionDetails);
        }
    }

    /**
     * Matches by identity, not equals, and removes only the first matching entry; entries whose
     * referent was collected are left in the list.
     */
    public static void unregisterActionListener(ActionListener l) {
        WeakReference<ActionListener> actionListener = null;
        for (WeakReference<ActionListener> al : actionListeners) {
            if (al.get() == l) {
                actionListener = al;
                break;
            }
        }

        if (actionListener != null) {
            actionListeners.remove(actionListener);
        }
    }

    /**
     * Callbacks run synchronously on the calling thread, which is the service worker for calls
     * made from this class, so a listener that updates views must post to the main thread itself.
     * Iteration walks a snapshot of the copy-on-write list.
     */
    public static void notifyActionListeners(ActionDetails actionDetails) {
        for (WeakReference<ActionListener> actionListenerWeakReference : actionListeners) {
            ActionListener actionListener = actionListenerWeakReference.get();
            if (actionListener != null) {
                actionListener.onAction(actionDetails);
            }
        }
    }

    /**
     * Null is broadcast too, telling listeners that no job is running.
     */
    private static void setCurrentActionDetails(ActionDetails actionDetails) {
        TaskIntentService.currentActionDetails = actionDetails;
        notifyActionListeners(TaskIntentService.currentActionDetails);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        facebookEventsLogger = AppEventsLogger.newLogger(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Drops a notification left by an earlier foreground job and resets the shown action, so
        // each job starts as a background job with no action shown; only the initial-sync and
        // contact-sync handlers promote it again.
        stopForeground(true);
        setCurrentActionDetails(null);

        // An action matching none of the constants runs no handler, but the wake locks below are
        // still released.
        String action = intent.getAction();
        if (action.equalsIgnoreCase(ACTION_SYNC_MESSAGES)) {
            handleActionSyncMessages(intent);
        } else if (action.equalsIgnoreCase(ACTION_NEW_SEND_SMS_TASK)) {
            handleActionNewSendSmsTask(intent);
        } else if (action.equalsIgnoreCase(ACTION_UPLOAD_MESSAGE_ATTACHMENT)) {
            handleUploadMessageAttachment(intent);
        } else if (action.equalsIgnoreCase(ACTION_FILE_UPLOAD)) {
            handleFileUpload(intent);
        } else if (action.equalsIgnoreCase(ACTION_USER_SIGN_OUT)) {
            handleUserSignout(intent);
        } else if (action.equalsIgnoreCase(ACTION_SYNC_CONTACTS)) {
            handleSyncContacts(intent);
        } else if (action.equalsIgnoreCase(ACTION_SYNC_INITIAL_MESSAGES)) {
            handleSyncInitialMessages(intent);
        }

        // Released only after the handler returns, so the device stays awake for the whole job;
        // the flag is set by the receiver that started the service.
        if (intent.getBooleanExtra(EXTRA_WAKEFUL_BROADCAST_RECEIVER, false)) {
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }

        // A blank or missing id means no lock was taken through WakeLockManager for this intent.
        String wakeLockId = intent.getStringExtra(WakeLockManager.EXTRA_WAKELOCK_ID);
        if (!StringUtils.isBlank(wakeLockId)) {
            WakeLockManager.releaseWakeLock(wakeLockId);
        }
    }

    /**
     * Same work as a regular sync, but run in the foreground with a notification; the notification
     * goes away at the next intent's stopForeground or in onDestroy.
     */
    private void handleSyncInitialMessages(Intent intent) {
        startForeground("Syncing your text messages");
        handleActionSyncMessages(intent);
    }

    private void handleSyncContacts(Intent intent) {
        ActionDetails actionDetails = new ActionDetails(
                "Syncing contacts",
                "DeskSMS is currently syncing your contact list. This will take a while, please wait...",
                0
        );
        setCurrentActionDetails(actionDetails);

        startForeground("Syncing your contact list");

        try {
            // The extra is read as a raw List in whatever form the sender serialized it; any
            // failure here or in the sync is logged and swallowed so the intent still completes.
            List contacts = (List) intent.getSerializableExtra(EXTRA_CONTACTS);
            ContactsProvider.syncContacts(contacts);
        } catch (Exception e) {
            logger.e(e);
        }
    }

    /**
     * The intent is not read; sign-out needs no parameters.
     */
    private void handleUserSignout(Intent intent) {
        UserProvider.handleSignout();
    }

    private void handleActionSyncMessages(Intent intent) {
        ActionDetails actionDetails = new ActionDetails("Syncing text messages", "DeskSMS is currently syncing your text messages", 0);
        setCurrentActionDetails(actionDetails);

        // With no extra the pause is 0 seconds and the sync is not forced; for example, an extra
        // of 5 waits five seconds before calling performSync.
        int sleepBeforeSync = intent.getIntExtra(EXTRA_SLEEP_BEFORE_SYNC_SECONDS, 0);
        boolean forceSyncMessages = intent.getBooleanExtra(EXTRA_FORCE_SYNC_MESSAGES, false);

        //pause for sleepBeforeSync seconds before syncing
        ThreadUtils.sleep(sleepBeforeSync);

        SyncProvider.performSync(forceSyncMessages);
    }

    /**
     * Reads extras username, blobKey, contentType, tempFileName, tempFile_content_is_string and
     * is_public. The job is dropped if nobody is signed in, or if a non-blank scheduled username
     * differs (ignoring case) from the current one; a blank username skips that check.
     */
    private void handleFileUpload(Intent intent) {
        Bundle job_params = intent.getExtras();
        if (job_params == null) {
            logger.d("no params provided for upload message attachment, returning");
            return;
        }

        if (!MDRSAuthPreferences.Instance.isAuthenticated()) {
            logger.d("user is signed out, returning");
            return;
        }

        String user_name = job_params.getString("username");
        if (!StringUtils.isBlank(user_name)) {
            if (!user_name.equalsIgnoreCase(MDRSAuthPreferences.Instance.getUserName())) {
                logger.d("different user signed in after job schedule, returning.");
                return;
            }
        }

        String blobKey = job_params.getString("blobKey");
        String contentType = job_params.getString("contentType");
        String tempFileName = job_params.getString("tempFileName");
        boolean tempFileContentIsString = job_params.getBoolean("tempFile_content_is_string", false);
        boolean isPublic = job_params.getBoolean("is_public");

        String contentString = null;
        byte[] contentBytes = null;

        // The flag picks a text read or a byte read of the same temp file, so exactly one of the
        // two content variables can be non-null.
        if (tempFileContentIsString) {
            contentString = FileUtils.ReadAll(getApplicationContext(), tempFileName);
        } else {
            contentBytes = FileUtils.ReadAllBytes(getApplicationContext(), tempFileName);
        }

        // When the read yields nothing, the job ends here and the temp file is left in place.
        if (contentString == null && contentBytes == null) {
            logger.e(new Exception("both contentString and contentBytes are null.. returning"));
            return;
        }

        // The temp file is deleted only after a successful upload. On failure the content that was
        // already read is passed to SyncGcmTaskService for retry and the file is kept.
        boolean shouldDeleteBlobFile = true;
        // String content, blank included, goes through the string upload; byte content goes
        // through the byte upload.
        if (contentString != null) {
            try {
                MDRSS3Utils.upload(blobKey, contentType, contentString, isPublic);
            } catch (Exception e) {
                logger.e(e);

                //schedule upload task.
                SyncGcmTaskService.scheduleFileForUpload(blobKey, contentType, contentString, isPublic, user_name);
                shouldDeleteBlobFile = false;
            }

        } else {
            try {
                MDRSS3Utils.upload(blobKey, contentType, contentBytes, isPublic, null);
            } catch (Exception e) {
                logger.e(e);

                //schedule upload task.
                SyncGcmTaskService.scheduleFileForUpload(blobKey, contentType, contentBytes, isPublic, user_name);
                shouldDeleteBlobFile = false;
            }
        }

        if (shouldDeleteBlobFile) {
            FileUtils.DeleteFile(tempFileName);
        }
    }

    /**
     * Reads extras threadId, smsId and attachmentId and applies the same sign-in and same-user
     * checks as handleFileUpload before doing any lookup.
     */
    private void handleUploadMessageAttachment(Intent intent) {
        Bundle job_params = intent.getExtras();
        if (job_params == null) {
            logger.d("no params provided for upload message attachment, returning");
            return;
        }

        if (!MDRSAuthPreferences.Instance.isAuthenticated()) {
            logger.d("user is signed out, returning");
            return;
        }

        String user_name = job_params.getString("username");
        if (!StringUtils.isBlank(user_name)) {
            if (!user_name.equalsIgnoreCase(MDRSAuthPreferences.Instance.getUserName())) {
                logger.d("different user signed in after job schedule, returning.");
                return;
            }
        }

        String threadId = job_params.getString("threadId");
        String smsId = job_params.getString("smsId");
        String attachmentId = job_params.getString("attachmentId");

        // The MMS row is looked up first in the inbox and then in the sent box, matching both the
        // message id and the thread id, so a message sent from this phone is still found.
        Uri uri = Uri.parse("content://mms/inbox");
        List<Sms> smsList = SmsUtils.getSMSList(
                uri,
                String.format("%s=? AND %s=?", Telephony.Mms._ID, Telephony.Mms.THREAD_ID),
                new String[]{smsId, threadId},
                null,
                true
        );

        if ((smsList == null) || (smsList.size() == 0)) {
            uri = Uri.parse("content://mms/sent");
            smsList = SmsUtils.getSMSList(
                    uri,
                    String.format("%s=? AND %s=?", Telephony.Mms._ID, Telephony.Mms.THREAD_ID),
                    new String[]{smsId, threadId},
                    null,
                    true
            );

            if ((smsList == null) || (smsList.size() == 0)) {
                logger.e(new Exception("no sms for smsid=" + smsId + " threadId= " + threadId + " for upload attachment = " + attachmentId));
                return;
            }
        }

        Sms sms = smsList.get(0);
        if (sms.getAttachments() == null || sms.getAttachments().size() == 0) {
            logger.e(new Exception("no sms attachment for smsid=" + smsId + " threadId= " + threadId + " for upload attachment = " + attachmentId));
            return;
        }

        // Attachment ids are compared ignoring case, and the first match wins.
        SmsAttachment attachment = null;
        for (SmsAttachment a : sms.getAttachments()) {
            if (a.getId().equalsIgnoreCase(attachmentId)) {
                attachment = a;
                break;
            }
        }

        if (attachment == null) {
            logger.e(new Exception("no sms attachment for smsid=" + smsId + " threadId= " + threadId + " for upload attachment = " + attachmentId));
        } else {
            logger.d("uploading " + attachment.getBlobKey());
            try {
                // Uploads publicly, then marks the attachment status as 1 and blocks on get()
                // until the repository write finishes. If either step throws, the job is
                // rescheduled with the original ids and user name.
                MDRSS3Utils.upload(attachment.getBlobKey(), attachment.getContentType(), attachment.getContent(), true, null);
                MessageRepository.Instance.updateMessageAttachmentStatus(sms.getThreadId(), sms.getId(), attachment.getId(), 1, null).get();
                logger.d("uploading " + attachment.getBlobKey() + " completed");
            } catch (Exception e) {
                logger.e(e);
                SyncGcmTaskService.scheduleUploadMessageAttachment(threadId, smsId, attachmentId, user_name);
            }

        }
    }

    /**
     * Only a task still at status 0 is sent. Because processSendSmsTask moves it to 1 before
     * sending, a redelivered or duplicate intent for the same task finds a non-zero status and
     * sends nothing.
     */
    private void handleActionNewSendSmsTask(Intent intent) {
        String currentUserName = MDRSAuthPreferences.Instance.getUserName();

        String sendSmsTaskId = intent.getStringExtra(EXTRA_SEND_SMS_TASK_ID);
        if (StringUtils.isBlank(sendSmsTaskId)) {
            logger.e(new Exception("sendSmsTaskId is null, returning"));
            return;
        }
        try {
            // get() blocks the worker until the repository future completes; any failure,
            // including one thrown by get(), is logged and the task is left untouched.
            SendSmsTask sendSmsTask = MessageRepository.Instance.getSendSmsTaskById("desksms", currentUserName, sendSmsTaskId).get();

            if (sendSmsTask.getStatus() == 0) {
                processSendSmsTask(sendSmsTask);
            }
        } catch (Exception e) {
            logger.e(e);
        }
    }

    /**
     * Writes the new task status, then mirrors the task as a sent conversation message, whose id
     * is the task id. The
     * conversation's last message is replaced only when it is this same task, so a newer message
     * is never overwritten.
     */
    private void updateSendSmsTaskStatus(SendSmsTask sendSmsTask, int newStatus, String errorReason) throws Exception {
        // The task record is written first, then the conversation summary, then the message entry,
        // each blocking on get(); an exception stops the later writes.
        String currentUserName = MDRSAuthPreferences.Instance.getUserName();

        MessageRepository.Instance.updateSendSmsTaskStatus(
                "desksms",
                currentUserName,
                sendSmsTask.getId(),
                newStatus,
                errorReason
        ).get();

        //add new sms to conversationmessages
        Sms sms = new Sms();

        sms.setThreadId(sendSmsTask.getConversationId());
        sms.setId(sendSmsTask.getId());
        sms.setBody(sendSmsTask.getBody());
        sms.setCreatedBy(sendSmsTask.getCreatedBy());
        sms.setDate(sendSmsTask.getUtcCreateDate());
        sms.setMms(sendSmsTask.isGroupMMS());
        sms.setRead(true);
        sms.setType(Sms.SMS_TYPE_SENT);

        if (sendSmsTask.getAttachments() != null) {
            sms.getAttachments().addAll(sendSmsTask.getAttachments());
        }
        // The message status is derived from the task status, so each call (1, then 2 or 3)
        // rewrites the mirrored message with the matching state.
        sms.setStatus(SendSmsTask.getSmsStatusFromTaskStatus(newStatus));

        //update the conversation's last message if it is this task's message.
        Conversation conversation = ConversationRepository.Instance.getConversation(sendSmsTask.getConversationId()).get();
        Sms lastMessage = conversation.getLastMessage();
        if (lastMessage.getThreadId().equalsIgnoreCase(sendSmsTask.getConversationId()) && lastMessage.getId().equalsIgnoreCase(sendSmsTask.getId())) {
            conversation.setLastMessage(sms);
            ConversationRepository.Instance.saveConversation("desksms", currentUserName, conversation).get();
        }

        MessageRepository.Instance.saveConversationMessage("desksms", currentUserName, sms).get();
    }

    /**
     * Sends one task. Status 1 is written before the send, the outcome decides 2 or 3, key
     * mappings link local phone ids to the task, and the finally block forces a sync after every
     * path, including early returns and exceptions.
     */
    private void processSendSmsTask(SendSmsTask sendSmsTask) {
        try {
            updateSendSmsTaskStatus(sendSmsTask, 1, null);

            // A body of "!!success" in any case marks the task done with status 2 without sending
            // anything.
            if (sendSmsTask.getBody().equalsIgnoreCase("!!success")) {
                updateSendSmsTaskStatus(sendSmsTask, 2, "!!success force.");
                return;
            }

            Sms newSms = new Sms();
            newSms.setBody(sendSmsTask.getBody());
            if (sendSmsTask.getAttachments() != null) {
                newSms.getAttachments().addAll(sendSmsTask.getAttachments());
            }

            logger.d("Sending sms " + newSms.getBody());

            // When is_client_xmpp is false, the task's numbers are used and MMS is chosen from
            // content: one number with no attachments stays SMS, while two numbers or any
            // attachment switch to MMS.
            if (!BuildConfig.is_client_xmpp) {

                newSms.getTo().addAll(sendSmsTask.getToNumbers());

                boolean hasAttachments = newSms.getAttachments() != null && newSms.getAttachments().size() > 0;
                boolean hasMultipleRecipients = newSms.getTo().size() > 1;
                if (hasAttachments || hasMultipleRecipients) {
                    newSms.setMms(true);
                }

            } else if (sendSmsTask.isGroupMMS()) {
                // A group task reuses the phone's existing thread and its recipients; if the
                // thread has no recipients left, the task fails with status 3 and a reason the
                // user can read.
                long threadId = sendSmsTask.getGroupMMSThreadId();
                List<Recipient> recipients = SmsUtils.getRecipientsByThreadId(threadId);
                if (recipients == null || recipients.size() == 0) {
                    logger.e(new Exception("therad " + threadId + " no longer exists on the phone."));
                    updateSendSmsTaskStatus(sendSmsTask, 3, "We were unable to find this conversation on your phone. Did you delete it? If so, please start a new group conversation on your phone");
                    return;
                } else {
                    newSms.setThreadId(String.valueOf(threadId));
                    for (Recipient recipient : recipients) {
                        newSms.getTo().add(recipient.getNumber());
                    }
                    newSms.setMms(true);
                }
            } else {
                // A non-group task sends to the task's own numbers, leaving the MMS flag at
                // whatever a new Sms has by default.
                newSms.getTo().addAll(sendSmsTask.getToNumbers());
            }

            // Stamped with the send time, not the task's creation time; the task's create date is
            // stored separately below.
            newSms.setDate(System.currentTimeMillis());
            SmsSendResult smsSendResult = SmsUtils.sendSmsWithRetry(newSms, 0);

            long threadId;
            // The local thread id comes from the recipient set; below Android M a library helper
            // is used, on M and later the platform Telephony.Threads method.
            HashSet<String> recipients = new HashSet<String>(newSms.getTo());
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                threadId = MmsSmsUtils.Threads.getOrCreateThreadId(AppDelegateBase.getInstance().getApplicationContext(), recipients);
            } else {
                threadId = Telephony.Threads.getOrCreateThreadId(AppDelegateBase.getInstance().getApplicationContext(), recipients);
            }

            // For plain SMS only, the newest sent row with this body gives the local thread and
            // message ids. The provider may not have written the row yet, so a miss is retried
            // once after 3 seconds. The key joins both ids: thread 12 and message 345 give
            // "12_345", mapped to the task id.
            if (!newSms.isMms()) {
                Pair<Long, Long> threadIdSmsIdPair = SmsUtils.getMaxThreadIdSmsIdPair(Sms.SMS_SENT_CONTENT_URI, newSms.getBody());
                if (threadIdSmsIdPair == null) {
                    ThreadUtils.sleep(3);//pause and look up the sent sms once more.
                    threadIdSmsIdPair = SmsUtils.getMaxThreadIdSmsIdPair(Sms.SMS_SENT_CONTENT_URI, newSms.getBody());
                    if (threadIdSmsIdPair == null) {
                        logger.e(new Exception("threadidsmsid pair is null after sending sms"));
                    }
                }

                if (threadIdSmsIdPair != null) {
                    long newSmsThreadId = threadIdSmsIdPair.first;
                    long newSmsSmsId = threadIdSmsIdPair.second;

                    //keep track of local sms message Id
                    String key = String.format("%s_%s", newSmsThreadId, newSmsSmsId);
                    KeyMappingRepository.Instance.saveMapping(new KeyMapping(key, sendSmsTask.getId(), KeyMapping.MAPPING_TYPE_SMS_ID));
                }
            }

            //keep track of local threadid
            if (!sendSmsTask.getConversationId().equalsIgnoreCase(String.valueOf(threadId))) {
                KeyMappingRepository.Instance.saveMapping(new KeyMapping(String.valueOf(threadId), sendSmsTask.getConversationId(), KeyMapping.MAPPING_TYPE_THREAD_ID));
            }

            //keep track of local sms task id
            KeyMappingRepository.Instance.saveMapping(new KeyMapping(String.valueOf(sendSmsTask.getId()), String.valueOf(sendSmsTask.getUtcCreateDate()), KeyMapping.MAPPING_TYPE_MESSAGE_DATE));


            int newStatus;
            HashMap<String, Object> params = new HashMap<>();
            // created_by goes into the analytics parameters only when the task has a non-blank
            // creator.
            if (!StringUtils.isBlank(sendSmsTask.getCreatedBy())) {
                params.put("created_by", sendSmsTask.getCreatedBy());
            }

            String errorReason = null;
            // A failed send becomes status 3, with the sender's reason used both as the task error
            // and as the analytics "details" value.
            if (!smsSendResult.isSent()) {
                newStatus = 3;
                errorReason = smsSendResult.getReason();

                params.put("details", errorReason);
                mAnalyticsProvider.recordAction("sms_sent_via_xmpp_failed", params);
            } else {
                newStatus = 2;

                mAnalyticsProvider.recordAction("sms_sent_via_xmpp", params);

                if (AppDelegateBase.getInstance().crashlyticsEnabled()) {
                    Answers.getInstance().logCustom(
                            new CustomEvent("sms_sent_via_xmpp")
                                    .putCustomAttribute("Application", "desksms")
                                    .putCustomAttribute("Username", MDRSAuthPreferences.Instance.getUserName())
                    );
                }

                facebookEventsLogger.logEvent(
                        "sms_sent_via_xmpp",
                        new BundleBuilder()
                                .putString("Application", "desksms")
                                .putString("Username", MDRSAuthPreferences.Instance.getUserName())
                                .build()
                );
            }

            // Writes the final status; an exception anywhere above skips this write, so the task
            // keeps the status last written.
            updateSendSmsTaskStatus(sendSmsTask, newStatus, errorReason);
        } catch (Exception e) {
            logger.e(e);
        } finally {
            //force a sync
            SyncProvider.performSync(true);
        }
    }

    /**
     * Builds a minimal notification titled with the app name and the given text; startForeground
     * requires one, and the fixed id makes repeated calls replace it.
     */
    private void startForeground(String contentText) {
        CharSequence contentTitle = getText(R.string.app_name);

        Notification.Builder builder = new Notification.Builder(this)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSmallIcon(R.drawable.sync_ic);

        Notification notification = builder.build();

        startForeground(ONGOING_NOTIFICATION_ID, notification);
    }

    /**
     * IntentService destroys the service once its queue drains; clearing the action here tells
     * listeners nothing is running, and the notification is removed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        setCurrentActionDetails(null);

        stopForeground(true);
    }

    /**
     * Receives the running job's details, or null when the service goes idle.
     */
    public interface ActionListener {
        void onAction(ActionDetails actionDetails);
    }

    /**
     * Mutable description of a running job: a short title, longer text and a progress value. Every
     * handler here passes progress 0, and listeners receive the same instance that the service
     * holds.
     */
    public static class ActionDetails {
        private String action;
        private String details;
        private int progress;

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public String getDetails() {
            return details;
        }

        public void setDetails(String details) {
            this.details = details;
        }

        public int getProgress() {
            return progress;
        }

        public void setProgress(int progress) {
            this.progress = progress;
        }

        public ActionDetails() {
        }

        public ActionDetails(String action, String details, int progress) {
            this.action = action;
            this.details = details;
            this.progress = progress;
        }
    }
}
