/*
 * Static helpers that classify SMS/MMS addresses and resolve the telephony provider's thread id
 * for a set of recipients. extractAddrSpec strips a name-and-angle-brackets wrapper, and
 * isEmailAddress and isPhoneNumber test the whole string against Android's Patterns.
 * Threads.getOrCreateThreadId combines these to build a query on the mms-sms threadID content URI.
 * Any failure there is logged through the app's Logger before an IllegalArgumentException is
 * thrown.
 */
package com.ixnenex.droidutils.phone;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Patterns;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.logging.Logger;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MmsSmsUtils {

    private static final String TAG = MmsUtils.class.getSimpleName();
    private static final Logger logger =
            AppDelegateBase.getInstance().getLogger(TAG);


    /**
     * Group 1 is the display name, either quoted or free text without angle brackets or quotes,
     * and group 2 is the text inside the brackets, with whitespace allowed around both. For
     * example, Name <box@host> yields box@host.
     */
    public static final Pattern NAME_ADDR_EMAIL_PATTERN =
            Pattern.compile("\\s*(\"[^\"]*\"|[^<>\"]+)\\s*<([^<>]+)>\\s*");


    private MmsSmsUtils() { }

    /**
     * Extract the address portion from an address string of the form "name <address>".
     * Any other string is returned unchanged.
     * @param address address string, possibly of the form "name <address>"
     */
    public static String extractAddrSpec(String address) {
        Matcher match = NAME_ADDR_EMAIL_PATTERN.matcher(address);

        if (match.matches()) {
            return match.group(2);
        }
        return address;
    }

    public static boolean isEmailAddress(String address) {
        if (TextUtils.isEmpty(address)) {
            return false;
        }

        // The wrapper is removed first, so a display-name form counts as an email when its
        // bracketed part does.
        String s = extractAddrSpec(address);
        Matcher match = Patterns.EMAIL_ADDRESS.matcher(s);
        return match.matches();
    }

    public static boolean isPhoneNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return false;
        }

        // matches() tests the entire string, so a number embedded in other text does not qualify.
        Matcher match = Patterns.PHONE.matcher(number);
        return match.matches();
    }

    public final static class Threads {
        private static final String[] ID_PROJECTION = { BaseColumns._ID };
        private static final Uri THREAD_ID_CONTENT_URI = Uri.parse(
                "content://mms-sms/threadID");
        public static final Uri CONTENT_URI = Uri.withAppendedPath(
                Uri.parse("content://mms-sms/"), "conversations");


        private Threads() {
        }

        /**
         * This is a single-recipient version of {@code getOrCreateThreadId}.
         * @param recipient the recipient to send to.
         */
        public static long getOrCreateThreadId(Context context, String recipient) {
            // Wrapping the single recipient in a set lets it share the multi-recipient query path.
            Set<String> recipients = new HashSet<String>();
            recipients.add(recipient);

            return getOrCreateThreadId(context, recipients);
        }

        public static long getOrCreateThreadId(
                Context context, Set<String> recipients) {
            Uri.Builder uriBuilder = THREAD_ID_CONTENT_URI.buildUpon();

            // Email recipients are reduced to their bare address, while phone numbers are passed
            // as given. Each recipient becomes a repeated recipient query parameter, and the
            // provider answers with one row holding the thread id.
            for (String recipient : recipients) {
                if (isEmailAddress(recipient)) {
                    recipient = extractAddrSpec(recipient);
                }

                uriBuilder.appendQueryParameter("recipient", recipient);
            }

            Uri uri = uriBuilder.build();
            Cursor cursor = SqliteWrapper.query(context,
                    context.getContentResolver(),
                    uri,
                    ID_PROJECTION,
                    null,
                    null,
                    null);
            // A null cursor and an empty result both fall through to the logging and the exception
            // below. The finally block closes the cursor whenever the query returned one.
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getLong(0);
                    } else {
                        logger.e(new Exception("getOrCreateThreadId returned no rows!"));
                    }
                } finally {
                    cursor.close();
                }
            }

            logger.e(new Exception("getOrCreateThreadId failed with " + recipients.toString()));
            throw new IllegalArgumentException("Unable to find or allocate a thread ID.");
        }
    }
}
