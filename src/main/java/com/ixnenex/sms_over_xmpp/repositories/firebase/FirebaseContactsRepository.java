/*
 * Uploads device contacts to the Firebase database and deletes them. Each job runs on the shared
 * SingleExecutorService, so callers get a Future instead of blocking. Contacts with phone numbers
 * and contacts with email addresses go through one writer into different top-level tables, keyed
 * by the signed-in app user and the contact id.
 */
package com.ixnenex.sms_over_xmpp.repositories.firebase;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.contacts.AndroidContact;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.threading.SingleExecutorService;
import com.ixnenex.sms_over_xmpp.repositories.ContactsRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class FirebaseContactsRepository implements ContactsRepository {

    private static final String TAG = FirebaseContactsRepository.class.getSimpleName();
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);

    @Override
    public Future saveContactsWithPhoneNumbers(final List<AndroidContact> contacts) {
        return saveContacts(contacts, "phone_number_contacts");
    }

    /**
     * The username is read when the job is queued, not when it runs. Each contact replaces its
     * whole node at tableName/desksms/username/id, and the Future completes once the writes are
     * issued, not when the server confirms them.
     */
    private Future saveContacts(final List<AndroidContact> contacts, final String tableName) {
        final String username = MDRSAuthPreferences.Instance.getUserName();

        Callable callable = new Callable() {
            @Override
            public Object call() throws Exception {

                for (AndroidContact contact : contacts) {
                    Map<String, Object> contactData = new HashMap<>();
                    contactData.put("id", contact.getId());
                    contactData.put("name", contact.getName());
                    contactData.put("phoneNumber", contact.getPhoneNumber());
                    contactData.put("phoneNumberLabel", contact.getPhoneNumberLabel());
                    // Only a flag is stored for the picture: true when the thumbnail URI is
                    // non-blank.
                    contactData.put("hasPicture", !StringUtils.isBlank(contact.getPictureThumbnailUri()));
                    contactData.put("pictureUploadKey", contact.getPictureUploadKey());

                    FirebaseClient.Instance.getFirebaseRef().child(tableName).child("desksms").child(username).child(contact.getId()).setValue(contactData);
                }

                return null;
            }
        };

        return SingleExecutorService.Instance.submit(callable);
    }

    @Override
    public Future saveContactsWithEmailAddresses(final List<AndroidContact> contacts) {
        return saveContacts(contacts, "email_contacts");
    }

    @Override
    public Future deleteContacts(final String appname, final String username) {
        Callable callable = new Callable() {
            @Override
            public Object call() throws Exception {
                // Removes only that user's subtree under phone_number_contacts, for the given app
                // name.
                FirebaseClient.Instance.getFirebaseRef().child("phone_number_contacts").child(appname).child(username).removeValue();

                return null;
            }
        };

        return SingleExecutorService.Instance.submit(callable);
    }
}
