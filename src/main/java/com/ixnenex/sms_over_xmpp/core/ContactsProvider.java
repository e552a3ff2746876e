package com.ixnenex.sms_over_xmpp.core;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.aws.MDRSS3Utils;
import com.ixnenex.droidutils.contacts.AndroidContact;
import com.ixnenex.droidutils.contacts.ContactPhotoUtils;
import com.ixnenex.droidutils.contacts.ContactsUtil;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.sms_over_xmpp.models.SyncedContact;
import com.ixnenex.sms_over_xmpp.repositories.ContactsRepository;
import com.ixnenex.sms_over_xmpp.repositories.KeyMappingRepository;
import com.ixnenex.sms_over_xmpp.repositories.SyncedContactRepository;
import com.ixnenex.sms_over_xmpp.services.SyncGcmTaskService;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Uploads the phone's contacts (to phone_number_contacts, and the e-mail contacts to
 * email_contacts) and their pictures (to S3). The two run in separate services, each possibly
 * reading the contacts itself, so the picture key of a contact is derived from the user and
 * contact id instead of the random one ContactsUtil hands out: the blob uploaded and the
 * pictureUploadKey written to the contact's node then always agree.
 */
public final class ContactsProvider {

    private static final String                  TAG                      = ContactsProvider.class.getSimpleName();
    private static final Logger                  logger                   = AppDelegateBase.getInstance().getLogger(TAG);
    private static final String                  PICTURE_CONTENT_TYPE     = "image/png";
    /**
     * The same SQLiteRepository as the key mappings, so one helper serves the whole database.
     */
    private static final SyncedContactRepository syncedContactRepository  = (SyncedContactRepository) KeyMappingRepository.Instance;

    private ContactsProvider() {
    }

    /**
     * Replaces the user's contact node with the given contacts, or with every phone number contact
     * when contacts is null, and remembers their ids as synced. Blocks until the writes are issued.
     */
    public static void syncContacts(List<AndroidContact> contacts) throws Exception {
        if (!MDRSAuthPreferences.Instance.isAuthenticated()) {
            logger.d("user is signed out, not syncing contacts.");
            return;
        }
        String username = MDRSAuthPreferences.Instance.getUserName();
        if (contacts == null) {
            contacts = ContactsUtil.getPhoneNumberContacts();
        }
        setPictureUploadKeys(contacts, username);

        ContactsRepository.Instance.deleteContacts("desksms", username).get();
        ContactsRepository.Instance.saveContactsWithPhoneNumbers(contacts).get();
        ContactsRepository.Instance.saveContactsWithEmailAddresses(ContactsUtil.getEmailContacts()).get();

        Set<String> syncedContactIds = new HashSet<>();
        for (AndroidContact contact : contacts) {
            syncedContactIds.add(contact.getId());
        }
        LocalPreferences.Instance.setSyncedContactIds(syncedContactIds);
        logger.d("synced " + contacts.size() + " contacts");
    }

    /**
     * Uploads the picture of each given contact (every phone number contact when null) that has
     * one; a failed upload is handed to a scheduled retry. The outcome of each contact is recorded
     * in the synced_contacts table. Errors are logged, not thrown.
     */
    public static void syncContactPictures(List<AndroidContact> contacts) {
        try {
            if (!MDRSAuthPreferences.Instance.isAuthenticated()) {
                logger.d("user is signed out, not syncing contact pictures.");
                return;
            }
            String username = MDRSAuthPreferences.Instance.getUserName();
            if (contacts == null) {
                contacts = ContactsUtil.getPhoneNumberContacts();
            }
            setPictureUploadKeys(contacts, username);

            Set<String> recordedContactIds = new HashSet<>();
            for (SyncedContact syncedContact : syncedContactRepository.getAllSyncedContacts()) {
                recordedContactIds.add(syncedContact.getContactId());
            }

            for (AndroidContact contact : contacts) {
                SyncedContact syncedContact = new SyncedContact();
                syncedContact.setContactId(contact.getId());
                syncedContact.setHasPicture(!StringUtils.isBlank(contact.getPictureUploadKey()));
                syncedContact.setPictureSynced(syncedContact.isHasPicture() && uploadPicture(contact, username));

                if (recordedContactIds.add(contact.getId())) {
                    syncedContactRepository.saveSyncedContact(syncedContact);
                } else {
                    syncedContactRepository.updateSyncedContact(syncedContact);
                }
            }
        } catch (Exception e) {
            logger.e(e);
        }
    }

    /**
     * Returns true only when the picture reached S3; a failed upload is scheduled for a retry.
     */
    private static boolean uploadPicture(AndroidContact contact, String username) {
        byte[] pictureBytes = ContactPhotoUtils.getContactPhotoBytes(contact.getPictureThumbnailUri());
        if (pictureBytes == null) {
            logger.d("no picture bytes for contact " + contact.getId());
            return false;
        }
        try {
            MDRSS3Utils.upload(contact.getPictureUploadKey(), PICTURE_CONTENT_TYPE, pictureBytes, true, null);
            return true;
        } catch (Exception e) {
            logger.e(e);
            SyncGcmTaskService.scheduleFileForUpload(contact.getPictureUploadKey(), PICTURE_CONTENT_TYPE, pictureBytes, true, username);
            return false;
        }
    }

    /**
     * Contacts with a picture get a key that is the same on every read for this user and contact;
     * contacts without one get none.
     */
    private static void setPictureUploadKeys(List<AndroidContact> contacts, String username) {
        for (AndroidContact contact : contacts) {
            String key = null;
            if (!StringUtils.isBlank(contact.getPictureThumbnailUri())) {
                key = UUID.nameUUIDFromBytes((username + "/" + contact.getId()).getBytes(StandardCharsets.UTF_8)).toString();
            }
            contact.setPictureUploadKey(key);
        }
    }
}
