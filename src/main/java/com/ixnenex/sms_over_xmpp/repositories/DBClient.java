/*
 * Contract for authenticating the database client blocking the caller, and for undoing it; the
 * shared Instance is FirebaseClient.Instance.
 */
package com.ixnenex.sms_over_xmpp.repositories;

import com.ixnenex.sms_over_xmpp.repositories.firebase.FirebaseClient;

public interface DBClient {
    DBClient Instance = FirebaseClient.Instance;

    boolean authenticateDBClientBlocking() throws Exception;
    void unauthDBClient();
}
