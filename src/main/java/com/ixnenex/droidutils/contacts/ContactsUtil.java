/*
 * Reads the device contacts provider through the application context's ContentResolver.
 * getEmailContacts and getPhoneNumberContacts turn every email or phone data row into an
 * AndroidContact, so a person with several emails or numbers appears several times. The
 * phone-number helpers share one pattern: build a PhoneLookup filter URI from the encoded number,
 * run a single-column query and read the first row. getContactIdByPhoneNumber chains two queries,
 * number to lookup key and lookup key to row id, and getPhoneNumberContacts calls
 * getNormalizedPhoneNumberFromContactsDB for each row. Every method closes its cursor in a finally
 * block.
 */
package com.ixnenex.droidutils.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.ContactsContract;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.db.CursorUtil;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.phone.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ContactsUtil {


    private static final Logger logger = AppDelegateBase.getInstance()
                                                        .getLogger(ContactsUtil.class.getSimpleName());

    /**
     * Returns an empty list when the query yields no rows or a null cursor. Query exceptions are
     * not caught here and reach the caller.
     */
    public static List<AndroidContact> getEmailContacts() {

        List<AndroidContact> emailContacts = new ArrayList<AndroidContact>();

        Cursor cursor = null;
        try {

            // DATA1 holds the email address; CONTACT_ID is the aggregate contact id, stored as the
            // entry's id.
            String[] projection = {
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Email.DATA1,
                    ContactsContract.CommonDataKinds.Email.DISPLAY_NAME
            };

            cursor = AppDelegateBase.getInstance()
                                    .getApplicationContext()
                                    .getContentResolver()
                                    .query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                           projection,
                                           null,
                                           null,
                                           null);

            while (cursor != null && cursor.moveToNext()) {
                AndroidContact ac = new AndroidContact();

                String id = CursorUtil.GetString(cursor, ContactsContract.CommonDataKinds.Email.CONTACT_ID);
                ac.setId(id);
                String email = CursorUtil.GetString(cursor, ContactsContract.CommonDataKinds.Email.DATA1);
                ac.setEmail(email);
                String emailDisplayName = CursorUtil.GetString(cursor, ContactsContract.CommonDataKinds.Email.DISPLAY_NAME);
                ac.setEmailDisplayName(emailDisplayName);

                emailContacts.add(ac);
            }

        } finally {
            CursorUtil.CloseQuitely(cursor);
        }
        return emailContacts;
    }


    /**
     * Each row gets a name, a normalized number, an id, a photo URI and a label; the upload key is
     * set only when a photo URI exists. Any exception, including a null or non-numeric id in
     * Long.parseLong, ends the whole scan after the cursor is closed, so no partial list is
     * returned.
     */
    public static List<AndroidContact> getPhoneNumberContacts() {
        List<AndroidContact> contacts = new ArrayList<>();

        Cursor cursor = null;

        try {

            String photoTagId;
            // PHOTO_THUMBNAIL_URI exists only from API 11 (Honeycomb). Older builds query _ID a
            // second time in its place so the projection keeps the same shape, and the photo URI
            // is built from the id further down instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                photoTagId = ContactsContract.Contacts.PHOTO_THUMBNAIL_URI;
            } else {
                photoTagId = BaseColumns._ID;
            }


            cursor = AppDelegateBase.getInstance()
                                    .getApplicationContext()
                                    .getContentResolver()
                                    .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                           new String[]{
                                                   BaseColumns._ID,
                                                   ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                                   ContactsContract.CommonDataKinds.Phone.NUMBER,
                                                   photoTagId,
                                                   ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
                                                   ContactsContract.CommonDataKinds.Phone.LABEL,
                                                   ContactsContract.CommonDataKinds.Phone.TYPE
                                           },
                                           null,
                                           null,
                                           null);

            while (cursor != null && cursor.moveToNext()) {
                AndroidContact contact = new AndroidContact();

                String name = CursorUtil.GetString(cursor, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                contact.setName(name);

                String phoneNumber = CursorUtil.GetString(cursor, ContactsContract.CommonDataKinds.Phone.NUMBER);
                // A blank number leaves the contact's number unset.
                if (! StringUtils.isBlank(phoneNumber)) {


                    // Prefers the provider's normalized form of the number. When the lookup finds
                    // nothing or fails, it falls back to PhoneNumberUtils.normalizeNumber on the
                    // raw text. This costs one extra query for each row that has a number.
                    String normalizedPhoneNumber = getNormalizedPhoneNumberFromContactsDB(phoneNumber);

                    if (StringUtils.isBlank(normalizedPhoneNumber)) {
                        normalizedPhoneNumber = PhoneNumberUtils.normalizeNumber(phoneNumber);
                    }
                    contact.setPhoneNumber(normalizedPhoneNumber);
                }

                String id = CursorUtil.GetString(cursor, BaseColumns._ID);
                contact.setId(id);

                Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contact.getId()));

                String photoThumbUri = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

                    // This may be null when the contact has no photo, in which case no upload key
                    // is set.
                    photoThumbUri = CursorUtil.GetString(cursor, photoTagId);

                } else {
                    // Get the Uri of the photo which is in a subfolder of the Contact
                    Uri photoUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                                                                                   Long.parseLong(contact.getId())),
                                                        ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

                    // Older builds always get a photo-directory URI, so every such row also gets
                    // an upload key, whether or not a photo exists.
                    photoThumbUri = photoUri.toString();

                }

                contact.setPictureThumbnailUri(photoThumbUri);

                if (! StringUtils.isBlank(photoThumbUri)) {
                    // A fresh random key is made for each row on every call, so the key is not
                    // stable across scans.
                    contact.setPictureUploadKey(UUID.randomUUID()
                                                    .toString());

                }

                //handle labels for the phone details, i.e. mobile, home etc
                int type = CursorUtil.GetInt(cursor, ContactsContract.CommonDataKinds.Phone.TYPE);
                String label = CursorUtil.GetString(cursor, ContactsContract.CommonDataKinds.Phone.LABEL);
                // getTypeLabel returns the custom LABEL text when the type is TYPE_CUSTOM, and
                // otherwise the localized standard name, such as Mobile or Home.
                CharSequence phoneLabel = ContactsContract.CommonDataKinds.Phone.getTypeLabel(AppDelegateBase.getInstance()
                                                                                                              .getApplicationContext()
                                                                                                              .getResources(),
                                                                                              type,
                                                                                              label);
                contact.setPhoneNumberLabel(phoneLabel.toString());


                contacts.add(contact);
            }
        } finally {
            CursorUtil.CloseQuitely(cursor);

        }

        return contacts;
    }


    /**
     * Returns the _ID of the first phone row whose LOOKUP_KEY equals the argument, or null when
     * none matches or the cursor is null. The key is bound as a selection argument rather than
     * placed in the SQL text; a null key is passed as the string "null".
     */
    public static String getContactIdByLookupKey(String lookupKey) {
        String contactId = null;
        Cursor cursor = null;
        try {

            String where = String.format("%s=?", ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY);

            cursor = AppDelegateBase.getInstance()
                                    .getApplicationContext()
                                    .getContentResolver()
                                    .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                           new String[]{BaseColumns._ID},
                                           where,
                                           new String[]{String.valueOf(lookupKey)},
                                           null);

            if (cursor != null && cursor.moveToNext()) {
                contactId = CursorUtil.GetString(cursor, BaseColumns._ID);
            }

        } finally {
            CursorUtil.CloseQuitely(cursor);

        }

        return contactId;
    }

    /**
     * Two-step lookup: PhoneLookup matches the number to a contact's lookup key, then
     * getContactIdByLookupKey turns that key into a phone row id. If the first step throws, the
     * error is logged and the result is null, and a blank key also gives null; the second step is
     * skipped in both cases.
     */
    public static String getContactIdByPhoneNumber(String phoneNumber) {
        String lookupKey = null;
        Cursor cursor = null;

        ContentResolver contentResolver = AppDelegateBase.getInstance()
                                                         .getApplicationContext()
                                                         .getContentResolver();

        // Uri.encode stops characters such as + or # in the number from breaking the path segment
        // appended to the filter URI.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));

        try {
            cursor = contentResolver.query(uri, new String[]{ContactsContract.PhoneLookup.LOOKUP_KEY}, null, null, null);

            if (cursor != null && cursor.moveToNext()) {
                lookupKey = CursorUtil.GetString(cursor, ContactsContract.PhoneLookup.LOOKUP_KEY);
            }

        } catch (Exception e1) {
            logger.e(new Exception(String.format("error getting normalized phone number for %s", phoneNumber), e1));

        } finally {
            CursorUtil.CloseQuitely(cursor);
        }

        if (! StringUtils.isBlank(lookupKey)) {
            return getContactIdByLookupKey(lookupKey);

        } else {
            return null;
        }
    }

    /**
     * Returns the NORMALIZED_NUMBER of the first PhoneLookup match. It returns null when there is
     * no match, the column is empty or the query throws (the error is logged).
     * getPhoneNumberContacts treats null as the signal to normalize locally.
     */
    public static String getNormalizedPhoneNumberFromContactsDB(String phone) {
        String normalizedNumber = null;
        Cursor cursor = null;

        ContentResolver contentResolver = AppDelegateBase.getInstance()
                                                         .getApplicationContext()
                                                         .getContentResolver();
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));

        try {
            cursor = contentResolver.query(uri,
                                           new String[]{ContactsContract.PhoneLookup.NORMALIZED_NUMBER},
                                           null,
                                           null,
                                           null);

            if (cursor != null && cursor.moveToNext()) {
                normalizedNumber = CursorUtil.GetString(cursor, ContactsContract.PhoneLookup.NORMALIZED_NUMBER);
            }

        } catch (Exception e1) {
            logger.e(new Exception(String.format("error getting normalized phone number for %s", phone), e1));

        } finally {
            CursorUtil.CloseQuitely(cursor);
        }

        return normalizedNumber;
    }

    /**
     * Starts from the number itself, so an unknown number, a failed query or a null cursor (caught
     * with the other exceptions and logged) all return the input unchanged.
     */
    public static String getDisplayName(String phone) {
        String retval = phone;

        ContentResolver contentResolver = AppDelegateBase.getInstance()
                                                         .getApplicationContext()
                                                         .getContentResolver();
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));

        String[] projection = {ContactsContract.PhoneLookup.DISPLAY_NAME};

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uri, projection, null, null, null);

            if (cursor.moveToNext()) {
                // Only the first match is used when several contacts share the number.
                retval = CursorUtil.GetString(cursor, ContactsContract.PhoneLookup.DISPLAY_NAME);
            }
        } catch (Exception ex) {
            logger.e(ex);
        } finally {
            CursorUtil.CloseQuitely(cursor);
        }

        return retval;
    }

    /**
     * A plain holder pairing a phone number with its label text.
     */
    private static class PhoneNumber {
        private String phoneNumber;
        private String label;

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }
    }


}
