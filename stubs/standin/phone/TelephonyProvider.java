// Stand-in for the phone's SMS/MMS store (authorities sms, mms, mms-sms), written from this project's
// queries, for runs and tests under Robolectric.
package standin.phone;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

/**
 * One class for the three authorities; register it once for all of them, e.g.
 * {@code Robolectric.buildContentProvider(TelephonyProvider.class).create("sms;mms;mms-sms")}
 * (instances keep their data in one database file of the context, so separate instances agree).
 * <p>
 * URIs: {@code content://sms[/inbox|sent|draft|outbox|failed|queued][/<id>]} (table sms, the box sets
 * {@code type}); {@code content://mms[/inbox|sent|drafts|outbox][/<id>]} (table pdu, the box sets
 * {@code msg_box}, {@code date} in seconds); {@code content://mms/part[/<id>]},
 * {@code content://mms/<id>/part} (sets {@code mid}); {@code content://mms/<id>/addr} (sets
 * {@code msg_id}); {@code content://mms-sms/threadID?recipient=..&recipient=..} (one row {@code _id},
 * the thread of that recipient set, created when new); {@code content://mms-sms/conversations} (the
 * newest message of each thread), {@code ?simple=true} (the threads table with
 * {@code recipient_ids}); {@code content://mms-sms/canonical-addresses},
 * {@code content://mms-sms/canonical-address/<id>}. A part that is not text gets a file in
 * {@code _data}: write it with {@code openOutputStream(content://mms/part/<id>)}, read it with
 * {@code openInputStream}. Every change notifies its URI and {@code content://mms-sms/}.
 * <p>
 * The host adds messages as the radio stack would, with plain inserts: a received SMS is
 * {@code insert(content://sms/inbox, {address, body, date (ms), date_sent})} (the thread comes from the
 * address), and the row the phone writes once the radio reports an SMS sent is
 * {@code insert(content://sms/sent, {address, body, date})}; a received MMS is
 * {@code thread_id = Telephony.Threads.getOrCreateThreadId(ctx, {from, to..})},
 * {@code insert(content://mms/inbox, {thread_id, date (s), m_type 132, ct_t})}, then parts
 * {@code insert(content://mms/<id>/part, {ct "text/plain", text})} or {@code {ct "image/png"}} followed by
 * {@code openOutputStream} on the returned URI, and addresses
 * {@code insert(content://mms/<id>/addr, {address, type 137 from | 151 to | 130 cc, charset 106})}.
 */
public class TelephonyProvider extends StoreProvider {

    private static final Uri MMS_SMS = Uri.parse("content://mms-sms/");
    private static final List<String> SMS_BOXES = Arrays.asList("", "inbox", "sent", "draft", "outbox", "failed", "queued");
    private static final List<String> MMS_BOXES = Arrays.asList("", "inbox", "sent", "drafts", "outbox");
    private static final List<String> WRITABLE = Arrays.asList("sms", "pdu", "part", "addr");

    private static final String[] SCHEMA = {
            "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, person INTEGER,"
                    + " date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0,"
                    + " status INTEGER DEFAULT -1, type INTEGER, reply_path_present INTEGER, subject TEXT, body TEXT,"
                    + " service_center TEXT, locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1,"
                    + " error_code INTEGER DEFAULT 0, creator TEXT, seen INTEGER DEFAULT 0)",
            "CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER,"
                    + " date_sent INTEGER DEFAULT 0, msg_box INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0,"
                    + " sub TEXT, sub_cs INTEGER, ct_t TEXT, ct_l TEXT, m_id TEXT, tr_id TEXT, m_type INTEGER,"
                    + " m_cls TEXT, m_size INTEGER, v INTEGER, pri INTEGER, st INTEGER, exp INTEGER, rr INTEGER,"
                    + " d_rpt INTEGER, resp_st INTEGER, retr_st INTEGER, locked INTEGER DEFAULT 0,"
                    + " sub_id INTEGER DEFAULT -1, creator TEXT, text_only INTEGER DEFAULT 0)",
            "CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, seq INTEGER DEFAULT 0, ct TEXT,"
                    + " name TEXT, chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, _data TEXT, text TEXT)",
            "CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, contact_id INTEGER,"
                    + " address TEXT, type INTEGER, charset INTEGER)",
            "CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER DEFAULT 0,"
                    + " message_count INTEGER DEFAULT 0, recipient_ids TEXT, snippet TEXT, snippet_cs INTEGER DEFAULT 0,"
                    + " read INTEGER DEFAULT 1, archived INTEGER DEFAULT 0, type INTEGER DEFAULT 0,"
                    + " error INTEGER DEFAULT 0, has_attachment INTEGER DEFAULT 0)",
            "CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)",
            // the newest message of each thread; mms dates are seconds, as on the phone
            "CREATE VIEW conversations AS SELECT thread_id, _id, address, body, ct_t, type, read, date,"
                    + " MAX(normalized_date) AS normalized_date FROM (SELECT thread_id, _id, address, body,"
                    + " NULL AS ct_t, type, read, date, date AS normalized_date FROM sms UNION ALL"
                    + " SELECT thread_id, _id, NULL, sub, ct_t, msg_box, read, date, date * 1000 FROM pdu)"
                    + " GROUP BY thread_id",
            "CREATE TRIGGER sms_inserted AFTER INSERT ON sms BEGIN UPDATE threads SET date = new.date,"
                    + " snippet = new.body, message_count = message_count + 1 WHERE _id = new.thread_id; END",
            "CREATE TRIGGER pdu_inserted AFTER INSERT ON pdu BEGIN UPDATE threads SET date = new.date * 1000,"
                    + " snippet = new.sub, message_count = message_count + 1 WHERE _id = new.thread_id; END",
            // a thread goes with its last message
            "CREATE TRIGGER sms_deleted AFTER DELETE ON sms BEGIN UPDATE threads SET message_count = message_count - 1"
                    + " WHERE _id = old.thread_id; DELETE FROM threads WHERE _id = old.thread_id AND message_count <= 0; END",
            "CREATE TRIGGER pdu_deleted AFTER DELETE ON pdu BEGIN DELETE FROM part WHERE mid = old._id;"
                    + " DELETE FROM addr WHERE msg_id = old._id; UPDATE threads SET message_count = message_count - 1"
                    + " WHERE _id = old.thread_id; DELETE FROM threads WHERE _id = old.thread_id AND message_count <= 0; END",
    };

    public TelephonyProvider() {
        super("standin-telephony.db", SCHEMA);
    }

    @Override
    Target target(Uri uri) {
        List<String> s = uri.getPathSegments();
        String first = s.isEmpty() ? "" : s.get(0);
        Target t = new Target(null);
        int next = 0;
        boolean idAllowed = true;
        switch (String.valueOf(uri.getAuthority())) {
            case "sms":
                t.table = "sms";
                if (SMS_BOXES.indexOf(first) > 0) {
                    t.is(Telephony.Sms.TYPE, String.valueOf(SMS_BOXES.indexOf(first)), true);
                    next = 1;
                }
                break;
            case "mms":
                t.table = "pdu";
                if (first.equals("part")) {
                    t.table = "part";
                    next = 1;
                } else if (s.size() == 2 && (s.get(1).equals("part") || s.get(1).equals("addr"))) {
                    t.table = s.get(1);
                    t.is(t.table.equals("part") ? "mid" : "msg_id", String.valueOf(Long.parseLong(first)), true);
                    next = 2;
                    idAllowed = false;
                } else if (MMS_BOXES.indexOf(first) > 0) {
                    t.is(Telephony.Mms.MESSAGE_BOX, String.valueOf(MMS_BOXES.indexOf(first)), true);
                    next = 1;
                }
                break;
            case "mms-sms":
                next = 1;
                idAllowed = first.equals("canonical-address");
                if (first.equals("conversations")) {
                    t.table = "true".equals(uri.getQueryParameter("simple")) ? "threads" : "conversations";
                } else if (idAllowed || first.equals("canonical-addresses")) {
                    t.table = "canonical_addresses";
                }
                break;
            default:
        }
        if (idAllowed && next < s.size()) {
            t.byId(s.get(next++));
        }
        if (t.table == null || next < s.size()) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return t;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if ("mms-sms".equals(uri.getAuthority()) && "threadID".equals(uri.getLastPathSegment())) {
            MatrixCursor cursor = new MatrixCursor(new String[] { Telephony.Threads._ID });
            cursor.addRow(new Object[] { getOrCreateThreadId(uri.getQueryParameters("recipient")) });
            return cursor;
        }
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target t = target(uri);
        if (t.byId || !WRITABLE.contains(t.table)) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        ContentValues v = new ContentValues(values);
        v.putAll(t.preset);
        Uri base = Uri.parse("content://" + uri.getAuthority());
        switch (t.table) {
            case "sms":
                if (!v.containsKey(Telephony.Sms.TYPE)) {
                    v.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_INBOX);
                }
                if (!v.containsKey(Telephony.Sms.DATE)) {
                    v.put(Telephony.Sms.DATE, System.currentTimeMillis());
                }
                String address = v.getAsString(Telephony.Sms.ADDRESS);
                Long threadId = v.getAsLong(Telephony.Sms.THREAD_ID);
                if ((threadId == null || threadId <= 0) && !TextUtils.isEmpty(address)) {
                    v.put(Telephony.Sms.THREAD_ID, getOrCreateThreadId(Arrays.asList(address)));
                }
                break;
            case "pdu":
                if (!v.containsKey(Telephony.Mms.MESSAGE_BOX)) {
                    v.put(Telephony.Mms.MESSAGE_BOX, Telephony.Mms.MESSAGE_BOX_INBOX);
                }
                if (!v.containsKey(Telephony.Mms.DATE)) {
                    v.put(Telephony.Mms.DATE, System.currentTimeMillis() / 1000);
                }
                break;
            case "part":
                String ct = v.getAsString(Telephony.Mms.Part.CONTENT_TYPE);
                if (!"text/plain".equals(ct) && !"application/smil".equals(ct)) {
                    try {
                        File dir = getContext().getDir("parts", Context.MODE_PRIVATE);
                        v.put(Telephony.Mms.Part._DATA, File.createTempFile("PART_", null, dir).getPath());
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                }
                base = Uri.parse("content://mms/part");
                break;
            default: // addr
                base = uri;
        }
        long id = mHelper.getWritableDatabase().insertOrThrow(t.table, Telephony.Sms._ID, v);
        Uri result = ContentUris.withAppendedId(base, id);
        notifyChanged(result);
        return result;
    }

    /** The file of an MMS part ({@code content://mms/part/<id>}), for openInputStream/openOutputStream. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Target t = target(uri);
        if (!t.table.equals("part") || !t.byId) {
            throw new FileNotFoundException("No file at " + uri);
        }
        return openFileHelper(uri, mode);
    }

    /** Also notifies {@code content://mms-sms/}, where the app observes. */
    @Override
    void notifyChanged(Uri uri) {
        super.notifyChanged(uri);
        if (!"mms-sms".equals(uri.getAuthority())) {
            super.notifyChanged(MMS_SMS);
        }
    }

    /**
     * The thread whose recipients are these addresses (phone numbers matched loosely, as the phone
     * does), created with its canonical addresses when there is none.
     */
    private synchronized long getOrCreateThreadId(Collection<String> recipients) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        TreeSet<Long> ids = new TreeSet<>();
        for (String recipient : recipients) {
            ids.add(getOrCreateCanonicalAddressId(db, recipient));
        }
        String recipientIds = TextUtils.join(" ", ids);
        try (Cursor cursor = db.query("threads", new String[] { Telephony.Threads._ID }, "recipient_ids = ?",
                new String[] { recipientIds }, null, null, null)) {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        }
        ContentValues v = new ContentValues();
        v.put(Telephony.Threads.RECIPIENT_IDS, recipientIds);
        v.put(Telephony.Threads.DATE, System.currentTimeMillis());
        v.put(Telephony.Threads.TYPE, ids.size() > 1 ? Telephony.Threads.BROADCAST_THREAD : Telephony.Threads.COMMON_THREAD);
        long id = db.insertOrThrow("threads", null, v);
        notifyChanged(MMS_SMS);
        return id;
    }

    private static long getOrCreateCanonicalAddressId(SQLiteDatabase db, String address) {
        boolean phone = Telephony.Mms.isPhoneNumber(address);
        try (Cursor cursor = db.query("canonical_addresses", new String[] { "_id", "address" }, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                String known = cursor.getString(1);
                if (address.equalsIgnoreCase(known) || (phone && PhoneNumberUtils.compare(address, known))) {
                    return cursor.getLong(0);
                }
            }
        }
        ContentValues v = new ContentValues();
        v.put("address", address);
        return db.insertOrThrow("canonical_addresses", null, v);
    }
}
