package com.ixnenex.sms_over_xmpp.repositories;

import com.ixnenex.droidutils.phone.Sms;
import com.ixnenex.sms_over_xmpp.models.SendSmsTask;
import com.ixnenex.sms_over_xmpp.repositories.firebase.FirebaseMessageRepository;

import java.util.List;
import java.util.concurrent.Future;

public interface MessageRepository {
    /**
     * A single shared FirebaseMessageRepository; the raw Future results carry no typed value.
     */
    MessageRepository Instance = new FirebaseMessageRepository();

    public Future saveMessage(String userId, String messageId, Sms sms);
    public Future saveMessages(String userId, String messageId, List<Sms> smsList);
    public Future deleteMessages(String userId, String extraId);
    /**
     * Returns a listener id; pass it to unregisterSendSmsTaskListener to stop listening.
     */
    public String registerSendSmsTaskListener(String userId, String extraId, SendSmsTaskListener sendSmsTaskListener);
    public void unregisterSendSmsTaskListener(String listenerId);
    public Future<SendSmsTask> getSendSmsTaskById(String userId, String conversationId, String sendSmsTaskId);
    /**
     * Takes only the task id, unlike getSendSmsTaskById, which also needs the user and
     * conversation.
     */
    public Future deleteSendSmsTaskById(String sendSmsTaskId);
    public Future deleteSendSmsTasks(String userId, String conversationId);
    public Future updateSendSmsTaskStatus(String userId, String conversationId, String sendSmsTaskId, int status, String message);
    public Future updateMessageStatus(String userId, String messageId, int status, String statusMessage);
    /**
     * Takes no user id, unlike the other delete methods here.
     */
    public Future deleteXmppResourceSyncInfo();
    public Future deleteConversationMessageMap(String userId, String extraId);
    public Future updateMessageAttachmentStatus(String userId, String messageId, String attachmentId, int status, String statusMessage);
    public Future saveConversationMessage(String userId, String messageId, Sms sms);
    public Future saveConversationMessageMap(String userId, String messageId, String key, String value);
}
