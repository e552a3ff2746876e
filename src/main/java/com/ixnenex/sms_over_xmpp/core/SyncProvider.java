/*
 * Uploads SMS conversations changed since the last sync to the conversation and message
 * repositories. performSync brings the Firebase client online, runs the internal sync, and on any
 * exception logs it and schedules a retry through the task service, going offline again in every
 * case. The internal sync reads the last sync date from private preferences, queries conversations
 * from that point, and filters them through the key-mapping repository, which remaps ids and drops
 * messages already marked synced. It then saves each conversation, its messages and attachments,
 * marks every saved message as synced, and moves the last sync date forward to the newest saved
 * message. Both performSync overloads are static synchronized, so two syncs never overlap.
 */
package com.ixnenex.sms_over_xmpp.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.DateUtils;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.analytics.AnalyticsProvider;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.aws.MDRSS3Utils;
import com.ixnenex.droidutils.contacts.ContactsUtil;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.phone.Conversation;
import com.ixnenex.droidutils.phone.PhoneNumberUtils;
import com.ixnenex.droidutils.phone.Recipient;
import com.ixnenex.droidutils.phone.Sms;
import com.ixnenex.droidutils.phone.SmsAttachment;
import com.ixnenex.droidutils.phone.SmsUtils;
import com.ixnenex.droidutils.phone.mms.MMSApnSettings;
import com.ixnenex.sms_over_xmpp.models.KeyMapping;
import com.ixnenex.sms_over_xmpp.repositories.ConversationRepository;
import com.ixnenex.sms_over_xmpp.repositories.KeyMappingRepository;
import com.ixnenex.sms_over_xmpp.repositories.MessageRepository;
import com.ixnenex.sms_over_xmpp.repositories.firebase.FirebaseClient;
import com.ixnenex.sms_over_xmpp.services.SyncGcmTaskService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class SyncProvider {

    private SyncProvider(){}

    private static final String TAG = "SyncProvider";
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);

    private static final AnalyticsProvider mAnalyticsProvider = AppDelegateBase.getInstance().getAnalyticsProvider();

    /**
     * Private preferences named after the tag; they hold only the last sync date, and clear()
     * wipes them.
     */
    private static SharedPreferences mSharedPreferences = AppDelegateBase.getInstance().getSharedPreferences(TAG, Context.MODE_PRIVATE);

    private static final String KEY_LAST_SYNC_DATE = "last_sync_date";

    public static synchronized void performSync() {
        performSync(false);
    }

    /**
     * Any exception from the sync is swallowed here and turned into a scheduled retry; the finally
     * block takes Firebase offline even after early returns.
     */
    public static synchronized void performSync(boolean force){
        try {
            FirebaseClient.Instance.goOnline();
            performSyncInternal(force);
        } catch (Exception e) {
            logger.e(e);
            SyncGcmTaskService.scheduleSyncMessages();
        } finally {
            FirebaseClient.Instance.goOffline();
        }
    }

    /**
     * The name is the contacts' display names for every recipient, joined by StringUtils.Csv.
     */
    private static void setConversationName(Conversation conversation){
        List<String> contacts = new ArrayList<>();
        for(Recipient rcpt : conversation.getRecipients()){
            contacts.add(ContactsUtil.getDisplayName(rcpt.getNumber()));
        }
        conversation.setName(StringUtils.Csv(contacts, true));
    }

    private static long getLastSyncDate(){
        // Returns 0 when no sync has been recorded or after a reset, which performSyncInternal
        // treats as "start three days back".
        return mSharedPreferences.getLong(KEY_LAST_SYNC_DATE, 0L);
    }

    private static void setLastSyncDate(long lastSyncDate){
        // commit() writes synchronously, so the new date is stored before the sync returns.
        mSharedPreferences.edit().putLong(KEY_LAST_SYNC_DATE, lastSyncDate).commit();
    }

    public static void resetLastSyncDate(){
        setLastSyncDate(0L);
    }

    public static void clear(){
        mSharedPreferences.edit().clear().commit();
    }

    /**
     * Each attachment is uploaded on its own; one failure schedules a retry for that attachment
     * with the device's original ids and the loop moves on to the next.
     */
    private static void saveAttachments(Sms sms){
        List<SmsAttachment> attachments = sms.getAttachments();
        if(attachments == null || attachments.size() == 0){
            return;
        }
        for(SmsAttachment att :attachments){
            logger.d("uploading " + att.getBlobKey());
            try {
                MDRSS3Utils.upload(att.getBlobKey(), att.getContentType(), att.getContent(), true, null);
                // Attachment status is set to 1 only after its upload has returned without error.
                MessageRepository.Instance.updateMessageAttachmentStatus(sms.getThreadId(), sms.getId(), att.getId(), 1, null).get();
                logger.d("uploading " + att.getBlobKey() + " completed");
            } catch (Exception e) {
                logger.e(e);
                SyncGcmTaskService.scheduleUploadMessageAttachment(sms.getOriginalThreadId(), sms.getOriginalId(), att.getId(), MDRSAuthPreferences.Instance.getUserName());
            }
        }
    }

    /**
     * Prefers the phone number from the MMS APN settings and otherwise falls back to the device's
     * number, normalized; the result can still be blank.
     */
    public static String getCurrentPhoneNumber(){
        String mmscurPhNo = MMSApnSettings.Instance.getPhoneNumber();
        if(StringUtils.isBlank(mmscurPhNo)){
            String curPhNo = PhoneNumberUtils.getCurrentPhoneNumber();
            if(StringUtils.isBlank(curPhNo) == false){
                curPhNo = PhoneNumberUtils.normalizeNumber(curPhNo);
            }
            return curPhNo;
        }
        return mmscurPhNo;
    }

    public static void createTestMMS(Sms sms) throws Exception {
        SmsUtils.saveSms(sms);
    }

    private static void performSyncInternal(boolean force) throws Exception {
        logger.d("perform sync started");
        if(!MDRSAuthPreferences.Instance.isAuthenticated()){
            logger.d("User is not authenticated, ignoring sync messages");
            return;
        }
        String appName = "desksms".toLowerCase();
        String username = MDRSAuthPreferences.Instance.getUserName().toLowerCase();
        long lastSyncDate = getLastSyncDate();
        // On a first sync or after a reset, the window starts three days back.
        if(lastSyncDate == 0){
            lastSyncDate = DateUtils.subtractDays(new Date().getTime(), 3);
        }
        // Steps back 30 seconds for overlap; for example a stored 1,000,000 ms becomes 970,000 ms.
        // Messages in that overlap that were already synced are dropped by
        // getUnsyncedConversations.
        if(lastSyncDate > 0){
            lastSyncDate = lastSyncDate - (30 * 1000);
        }
        logger.d("last sync date: " + lastSyncDate);
        List<Conversation> conversations = SmsUtils.getAllConversationsNew(lastSyncDate, Integer.MAX_VALUE);
        logger.d("found conversations: " + conversations.size());
        if(conversations.size() > 0){
            if(force){
                logger.d("ignoring xmpp online status and last xmpp online, force sync requested!");
            } else {
                // Unless forced, the sync stops when the last XMPP online date is more than seven
                // days old; the last sync date is not advanced, so those messages remain in the
                // window for a later sync.
                long lastXmppOnline = LocalPreferences.Instance.getLastXmppOnlineDate();
                long weekAgo = DateUtils.subtractDays(System.currentTimeMillis(), 7);
                if (weekAgo > lastXmppOnline){
                    logger.d("user hasn't logged into xmpp for a week, ignoring sync. lastXmppOnlineDateMilliSecs: " + lastXmppOnline + " weekAgoMilliSecs: " + weekAgo);
                    return;
                }
            }

            List<Conversation> unSyncedConversations = getUnsyncedConversations(conversations);
            if(unSyncedConversations.size() == 0){
                logger.d("all previous messages was already sycned before. returning.");
                return;
            }

            // Tracks the newest date among the messages actually saved in this run.
            long maxMsgDate = 0L;
            for(Conversation conversation : unSyncedConversations){
                logger.d("synicng conversation lastmessage = " + conversation.getLastMessage().getBody());
                setConversationName(conversation);
                // get() blocks; a failure aborts the whole sync without advancing the date, but
                // messages saved before it already have their synced mapping and are skipped on
                // the retry.
                ConversationRepository.Instance.saveConversation(appName, username, conversation).get();

                for(Sms sms : conversation.getSmsList()){
                    if(sms.getDate() > maxMsgDate){
                        maxMsgDate = sms.getDate();
                    }
                    MessageRepository.Instance.saveConversationMessage(appName, username, sms).get();
                    saveAttachments(sms);
                    logger.d("synicng sms = " + sms.getBody());
                    // The synced mapping uses the remapped ids, the same key
                    // getUnsyncedConversations checks, and is written only after the message save
                    // returns.
                    KeyMappingRepository.Instance.saveMapping(new KeyMapping(sms.getThreadId(), sms.getId(), KeyMapping.MAPPING_TYPE_SYNCED_SMS));
                }

            }

            // The date moves only if at least one saved message had a positive date.
            if(maxMsgDate > 0){
                setLastSyncDate(maxMsgDate);
                logger.d("updating lastSyncDate = " + maxMsgDate);
            }
        }
        logger.d("perform sync completed.");
    }

    /**
     * Replaces device ids with mapped ids; the message key joins thread and message ids, e.g.
     * thread 7 and message 42 give "7_42". Both lookups use the device ids because they run before
     * any setter, and the date mapping is keyed by the mapped message id.
     */
    private static void populateMappedIds(Sms sms){
        String smsKey = String.format("%s_%s", sms.getThreadId(), sms.getId());
        KeyMapping smsKeyMapping = KeyMappingRepository.Instance.getKeyMapping(smsKey, KeyMapping.MAPPING_TYPE_SMS_ID);
        KeyMapping threadIdKeyMapping = KeyMappingRepository.Instance.getKeyMapping(sms.getThreadId(), KeyMapping.MAPPING_TYPE_THREAD_ID);

        if(smsKeyMapping != null){
            sms.setId(smsKeyMapping.getMappedId());
            KeyMapping dateKeyMapping = KeyMappingRepository.Instance.getKeyMapping(smsKeyMapping.getMappedId(), KeyMapping.MAPPING_TYPE_MESSAGE_DATE);
            if(dateKeyMapping != null){
                sms.setDate(Long.parseLong(dateKeyMapping.getMappedId()));
            }
        }
        if(threadIdKeyMapping != null){
            sms.setThreadId(threadIdKeyMapping.getMappedId());
        }
    }

    private static List<Conversation> getUnsyncedConversations(List<Conversation> conversations){
        List<Conversation> unsyncedConversations = new ArrayList<>();
        for(Conversation conversation : conversations){
            List<Sms> unSycnedSmsMessages = new ArrayList<>();
            for(Sms sms : conversation.getSmsList()){
                // The original ids are kept before remapping; saveAttachments uses them to
                // schedule upload retries.
                sms.setOriginalId(sms.getId());
                sms.setOriginalThreadId(sms.getThreadId());

                populateMappedIds(sms);

                KeyMapping keyMapping = new KeyMapping(sms.getThreadId(), sms.getId(), KeyMapping.MAPPING_TYPE_SYNCED_SMS);
                boolean exists = KeyMappingRepository.Instance.keyMappingExists(keyMapping);

                // While the message-sync setting is off, messages sent from this phone stay out.
                if(!exists && (sms.getType() != Sms.SMS_TYPE_SENT || LocalPreferences.Instance.syncMessagesSentViaAndroid())){
                    unSycnedSmsMessages.add(sms);
                }
            }

            // Conversations with no new messages are dropped; the rest get a mapped id, a remapped
            // last message, pruned recipients, and a message list holding only the unsynced
            // messages.
            if(unSycnedSmsMessages.size() > 0){
                KeyMapping converstationKeyMapping = KeyMappingRepository.Instance.getKeyMapping(conversation.getId(), KeyMapping.MAPPING_TYPE_THREAD_ID);
                if(converstationKeyMapping != null){
                    conversation.setId(converstationKeyMapping.getMappedId());
                }

                // The last message is remapped too, so the saved conversation carries the same ids
                // as the stored messages.
                populateMappedIds(conversation.getLastMessage());

                populateConversationRecipients(conversation);

                conversation.setSmsList(unSycnedSmsMessages);
                unsyncedConversations.add(conversation);
            }

        }

        return unsyncedConversations;
    }

    /**
     * Only group conversations, with more than one recipient, are pruned; the user's own number is
     * matched by a case-insensitive string comparison.
     */
    private static void populateConversationRecipients(Conversation conversation){
        if(conversation.getRecipients().size() > 1){
            //for group conversations we would also have current users contact.. we would like to remove them
            String currentPhoneNumber = getCurrentPhoneNumber();
            if(StringUtils.isBlank(currentPhoneNumber)){
                //not a good scenario, now conversation recipients will have own users number as well
                logger.d("group conversation, unable to determine current phone number, conversation receipients will contain users own number");
            } else {
                List<Recipient> newRecipients = new ArrayList<>();
                for(Recipient recipient: conversation.getRecipients()){
                    if(!currentPhoneNumber.equalsIgnoreCase(recipient.getNumber())){
                        newRecipients.add(recipient);
                    }
                }
                // The recipient list is cleared and refilled in place, so the conversation's own
                // list object is changed.
                conversation.getRecipients().clear();
                conversation.getRecipients().addAll(newRecipients);
            }
        }
    }
}
