/*
 * Contract for conversation storage. Its shared Instance is a FirebaseConversationRepository
 * created when the interface is initialized, and every operation returns a Future.
 */
package com.ixnenex.sms_over_xmpp.repositories;

import com.ixnenex.droidutils.phone.Conversation;
import com.ixnenex.sms_over_xmpp.repositories.firebase.FirebaseConversationRepository;

import java.util.concurrent.Future;

public interface ConversationRepository {
    ConversationRepository Instance = new FirebaseConversationRepository();

    Future<Long> getConversationLastMessageDate(String conversationId);
    Future<Conversation> getConversation(String conversationId);
    /**
     * The raw Future declares no result type, so callers can only wait on it for completion.
     */
    Future saveConversation(String appname, String username, Conversation conversation);
    public Future deleteConversations(String appname, String username);
}
