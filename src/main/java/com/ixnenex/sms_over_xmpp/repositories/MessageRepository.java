/*
 * Contract for message, conversation-message and send-SMS-task storage, with a
 * FirebaseMessageRepository as the shared Instance. Writes and deletes return Futures. Most calls
 * are scoped by app and user name, while the status updates address records by conversation and
 * message id alone.
 */
package com.ixnenex.sms_over_xmpp.repositories;

import com.ixnenex.droidutils.phone.Sms;
import com.ixnenex.sms_over_xmpp.models.SendSmsTask;
import com.ixnenex.sms_over_xmpp.repositories.firebase.FirebaseMessageRepository;

import java.util.List;
import java.util.concurrent.Future;

public interface MessageRepository {
    MessageRepository Instance = new FirebaseMessageRepository();

    public Future saveMessage(String appname, String username, Sms sms);
    public Future saveMessages(String appname, String username, List<Sms> smsList);
    public Future deleteMessages(String appname, String username);
    /**
     * Returns a string id, which is the only handle unregisterSendSmsTaskListener accepts for
     * stopping these callbacks.
     */
    public String registerSendSmsTaskListener(String appName, String userName, SendSmsTaskListener sendSmsTaskListener);
    public void unregisterSendSmsTaskListener(String listenerId);
    public Future<SendSmsTask> getSendSmsTaskById(String appName, String userName, String sendSmsTaskId);
    /**
     * Takes only the task id, unlike getSendSmsTaskById, which also needs the app and user
     * names.
     */
    public Future deleteSendSmsTaskById(String sendSmsTaskId);
    public Future deleteSendSmsTasks(String appname, String username);
    public Future updateSendSmsTaskStatus(String appname, String username, String sendSmsTaskId, int status, String statusDetails);
    /**
     * Status is a bare int with free-text details, and this signature fixes no allowed range for
     * it.
     */
    public Future updateMessageStatus(String conversationId, String messageId, int status, String statusDetails);
    /**
     * Takes no app or user name, unlike the other delete methods here.
     */
    public Future deleteXmppResourceSyncInfo();
    public Future deleteConversationMessageMap(String appname, String username);
    /**
     * An attachment is addressed by conversation, message and attachment id together, without app
     * or user name.
     */
    public Future updateMessageAttachmentStatus(String conversationId, String messageId, String attachmentId, int status, String statusMessage);
    public Future saveConversationMessage(String appname, String username, Sms sms);
    /**
     * messageDate is passed as a String here, while getConversationLastMessageDate yields a Long.
     */
    public Future saveConversationMessageMap(String appname, String username, String conversationId, String messageDate);
}
