/*
 * Stores a display name for a group conversation under an id, checks whether a name exists for an
 * id, and deletes all names for an app and user; every method returns a Future to wait on.
 */
package com.ixnenex.sms_over_xmpp.repositories;

import com.ixnenex.sms_over_xmpp.repositories.firebase.FirebaseGroupConversationNamesRepository;

import java.util.concurrent.Future;

public interface GroupConversationNamesRepository {
    /**
     * A single shared FirebaseGroupConversationNamesRepository.
     */
    GroupConversationNamesRepository Instance = new FirebaseGroupConversationNamesRepository();

    public Future saveGroupConversationName(String id, String name);
    public Future deleteGroupConversationNames(String appname, String username);
    public Future<Boolean> groupConversationNameExists(String id);
}
