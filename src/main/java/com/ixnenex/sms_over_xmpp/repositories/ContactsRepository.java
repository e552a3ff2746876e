/*
 * Declares the contact writes that ContactsProvider.syncContacts drives. It deletes the user's
 * contacts, then saves the phone number contacts and then the e-mail contacts, calling get() on
 * each returned Future so the three steps run in that order.
 */
package com.ixnenex.sms_over_xmpp.repositories;

import com.ixnenex.droidutils.contacts.AndroidContact;
import com.ixnenex.sms_over_xmpp.repositories.firebase.FirebaseContactsRepository;

import java.util.List;
import java.util.concurrent.Future;

public interface ContactsRepository {
    /**
     * A single shared FirebaseContactsRepository; the raw Future results carry no typed value.
     */
    ContactsRepository Instance = new FirebaseContactsRepository();

    public Future saveContactsWithPhoneNumbers(List<AndroidContact> contacts);
    public Future saveContactsWithEmailAddresses(List<AndroidContact> contacts);
    public Future deleteContacts(String appname, String username);
}
