/*
 * Contract for listing, clearing, saving and updating SyncedContact records, with results returned
 * directly; unlike its sibling interfaces, it declares no shared Instance.
 */
package com.ixnenex.sms_over_xmpp.repositories;

import com.ixnenex.sms_over_xmpp.models.SyncedContact;

import java.util.List;

public interface SyncedContactRepository {
    List<SyncedContact> getAllSyncedContacts();
    void clearAllSyncedContacts();
    void saveSyncedContact(SyncedContact syncedContact);
    void updateSyncedContact(SyncedContact syncedContact);
}
