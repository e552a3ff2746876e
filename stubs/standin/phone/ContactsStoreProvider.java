// Stand-in for the phone's contacts store (authority com.android.contacts), written from this project's
// queries, for runs and tests under Robolectric.
package standin.phone;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Register with {@code Robolectric.setupContentProvider(ContactsStoreProvider.class, "com.android.contacts")}.
 * One contact per raw contact (same id).
 * <p>
 * URIs: {@code raw_contacts[/<id>]} (insert an empty row to start a contact); {@code data[/<id>]}
 * (insert {raw_contact_id, mimetype, data1.., data15}; a phone row without data4 gets the E.164 form
 * as its normalized number); {@code data/phones[/<id>]}, {@code data/emails[/<id>]} (data rows of
 * that kind with the contact's display_name, lookup, photo_thumb_uri..); {@code contacts[/<id>]};
 * {@code contacts/<id>/photo} (the photo row, data15, also readable with openInputStream: it is the
 * photo_thumb_uri and photo_uri of a contact with a photo); {@code phone_lookup/<number>} (number
 * compared loosely, as the phone does; columns _id (contact), display_name, lookup, number, type,
 * label, normalized_number, photo_thumb_uri..). The display name is the name row's data1, else the
 * first phone or e-mail. {@link #addContact} adds a contact the way the Contacts app would.
 */
public class ContactsStoreProvider extends StoreProvider {

    private static final String[] SCHEMA = {
            "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
                    + " starred INTEGER DEFAULT 0)",
            // no declared types on the data columns: values keep the type they were given
            "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                    + " mimetype TEXT NOT NULL, is_primary INTEGER DEFAULT 0, data1, data2, data3, data4, data15 BLOB)",
            "CREATE VIEW contacts AS SELECT r._id AS _id, r.starred AS starred, '0r' || r._id AS lookup,"
                    + " (SELECT data1 FROM data d WHERE d.raw_contact_id = r._id AND data1 IS NOT NULL"
                    + " ORDER BY mimetype <> 'vnd.android.cursor.item/name', _id LIMIT 1) AS display_name,"
                    + " (SELECT _id FROM data d WHERE d.raw_contact_id = r._id AND data15 IS NOT NULL LIMIT 1) AS photo_id,"
                    + " EXISTS (SELECT 1 FROM data d WHERE d.raw_contact_id = r._id"
                    + " AND mimetype = 'vnd.android.cursor.item/phone_v2') AS has_phone_number FROM raw_contacts r",
            "CREATE VIEW contacts_view AS SELECT *, CASE WHEN photo_id IS NULL THEN NULL"
                    + " ELSE 'content://com.android.contacts/contacts/' || _id || '/photo' END AS photo_thumb_uri,"
                    + " CASE WHEN photo_id IS NULL THEN NULL"
                    + " ELSE 'content://com.android.contacts/contacts/' || _id || '/photo' END AS photo_uri FROM contacts",
            "CREATE VIEW data_view AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id, d.raw_contact_id AS contact_id,"
                    + " d.mimetype AS mimetype, d.is_primary AS is_primary, d.data1 AS data1, d.data2 AS data2,"
                    + " d.data3 AS data3, d.data4 AS data4, d.data15 AS data15, c.display_name AS display_name,"
                    + " c.lookup AS lookup, c.photo_id AS photo_id, c.photo_thumb_uri AS photo_thumb_uri,"
                    + " c.photo_uri AS photo_uri, c.has_phone_number AS has_phone_number"
                    + " FROM data d JOIN contacts_view c ON c._id = d.raw_contact_id",
            "CREATE VIEW phone_lookup AS SELECT contact_id AS _id, _id AS data_id, display_name, lookup, data1 AS number,"
                    + " data2 AS type, data3 AS label, data4 AS normalized_number, photo_id, photo_thumb_uri, photo_uri,"
                    + " has_phone_number FROM data_view",
    };

    public ContactsStoreProvider() {
        super("standin-contacts.db", SCHEMA);
    }

    /**
     * Adds a contact as the Contacts app would, through ordinary inserts: a raw contact, then its
     * name, mobile number, e-mail and photo rows (each only when given). Returns the contact id.
     */
    public static long addContact(ContentResolver resolver, String name, String phone, String email, byte[] photoOrNull) {
        long id = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
        Object[][] rows = {
                { StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, name },
                { Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, phone },
                { Email.CONTENT_ITEM_TYPE, Email.ADDRESS, email },
                { Photo.CONTENT_ITEM_TYPE, Photo.PHOTO, photoOrNull },
        };
        for (Object[] row : rows) {
            if (row[2] == null) {
                continue;
            }
            ContentValues v = new ContentValues();
            v.put(Data.RAW_CONTACT_ID, id);
            v.put(Data.MIMETYPE, (String) row[0]);
            if (row[2] instanceof byte[]) {
                v.put((String) row[1], (byte[]) row[2]);
            } else {
                v.put((String) row[1], (String) row[2]);
            }
            if (row[0].equals(Phone.CONTENT_ITEM_TYPE)) {
                v.put(Phone.TYPE, Phone.TYPE_MOBILE);
            } else if (row[0].equals(Email.CONTENT_ITEM_TYPE)) {
                v.put(Email.TYPE, Email.TYPE_HOME);
            }
            resolver.insert(Data.CONTENT_URI, v);
        }
        return id;
    }

    @Override
    Target target(Uri uri) {
        List<String> s = uri.getPathSegments();
        Target t = new Target(null);
        String first = s.isEmpty() ? "" : s.get(0);
        int next = 1;
        if (first.equals("raw_contacts")) {
            t.table = "raw_contacts";
        } else if (first.equals("contacts")) {
            t.table = "contacts_view";
            if (s.size() == 3 && s.get(2).equals(ContactsContract.Contacts.Photo.CONTENT_DIRECTORY)) {
                t.table = "data_view";
                t.is(Data.CONTACT_ID, String.valueOf(Long.parseLong(s.get(1))), false)
                        .is(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE, false);
                next = 3;
            }
        } else if (first.equals("data")) {
            t.table = "data";
            String kind = s.size() > 1 ? s.get(1) : "";
            if (kind.equals("phones") || kind.equals("emails")) {
                t.table = "data_view";
                t.is(Data.MIMETYPE, kind.equals("phones") ? Phone.CONTENT_ITEM_TYPE : Email.CONTENT_ITEM_TYPE, false);
                next = 2;
            }
        } else if (first.equals("phone_lookup") && s.size() == 2) {
            t.table = "phone_lookup";
            List<String> ids = matchingPhoneRows(s.get(1));
            t.where.add(ids.isEmpty() ? "0" : "data_id IN (" + TextUtils.join(",", Collections.nCopies(ids.size(), "?")) + ")");
            t.args.addAll(ids);
            next = 2;
        }
        if (next < s.size()) {
            t.byId(s.get(next++));
        }
        if (t.table == null || next < s.size()) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return t;
    }

    /** Ids of the phone rows whose number matches. */
    private List<String> matchingPhoneRows(String number) {
        List<String> ids = new ArrayList<>();
        try (Cursor cursor = mHelper.getReadableDatabase().query("data", new String[] { "_id", "data1" }, "mimetype = ?",
                new String[] { Phone.CONTENT_ITEM_TYPE }, null, null, null)) {
            while (cursor.moveToNext()) {
                if (PhoneNumberUtils.compare(number, cursor.getString(1))) {
                    ids.add(String.valueOf(cursor.getLong(0)));
                }
            }
        }
        return ids;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target t = target(uri);
        if (!t.where.isEmpty() || !(t.table.equals("raw_contacts") || t.table.equals("data"))) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        ContentValues v = new ContentValues(values);
        if (Phone.CONTENT_ITEM_TYPE.equals(v.getAsString(Data.MIMETYPE)) && !v.containsKey(Phone.NORMALIZED_NUMBER)
                && v.getAsString(Phone.NUMBER) != null) {
            v.put(Phone.NORMALIZED_NUMBER, PhoneNumberUtils.formatNumberToE164(v.getAsString(Phone.NUMBER), countryIso()));
        }
        long id = mHelper.getWritableDatabase().insertOrThrow(t.table, "_id", v);
        Uri result = ContentUris.withAppendedId(uri, id);
        notifyChanged(result);
        return result;
    }

    private String countryIso() {
        TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String iso = tm == null ? null : tm.getSimCountryIso();
        if (TextUtils.isEmpty(iso) && tm != null) {
            iso = tm.getNetworkCountryIso();
        }
        return (TextUtils.isEmpty(iso) ? Locale.getDefault().getCountry() : iso).toUpperCase(Locale.US);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = super.delete(uri, selection, selectionArgs);
        mHelper.getWritableDatabase().delete("data", "raw_contact_id NOT IN (SELECT _id FROM raw_contacts)", null);
        return count;
    }

    /** A contact's photo ({@code contacts/<id>/photo}) as a stream. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        byte[] photo = null;
        if (uri.getPathSegments().size() == 3 && uri.getPathSegments().get(0).equals("contacts")) {
            try (Cursor cursor = query(uri, new String[] { Photo.PHOTO }, null, null, null)) {
                photo = cursor.moveToFirst() ? cursor.getBlob(0) : null;
            }
        }
        if (photo == null) {
            throw new FileNotFoundException("No photo at " + uri);
        }
        File file = new File(getContext().getCacheDir(), "contact-photo-" + uri.getPathSegments().get(1));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(photo);
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    void notifyChanged(Uri uri) {
        super.notifyChanged(uri);
        super.notifyChanged(ContactsContract.AUTHORITY_URI);
    }
}
