/*
 * Robolectric tests of the message sync that TaskIntentService runs, checked by reading what lands
 * under the server's messages and conversations paths. Before each test the user is signed in and
 * XMPP is marked online now, because a sync that isn't forced skips its work after a long offline
 * spell. Messages are put into the emulated phone store through PhoneHost, a sync is run, and the
 * server's keys are rebuilt from phone thread ids ("C" plus the thread id) and message ids ("M"
 * plus the id). The tests cover contacts, MMS recipients and attachment uploads, the foreground
 * initial sync, SmsUtils' unread and conversation readers, the offline and already-synced rules,
 * where the next sync starts, and the scheduled retry after a failure.
 */
package com.ixnenex.sms_over_xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.Telephony;

import com.ixnenex.droidutils.contacts.ContactsUtil;
import com.ixnenex.droidutils.phone.Conversation;
import com.ixnenex.droidutils.phone.Sms;
import com.ixnenex.droidutils.phone.SmsUtils;
import com.ixnenex.sms_over_xmpp.core.LocalPreferences;
import com.ixnenex.sms_over_xmpp.host.Host;
import com.ixnenex.sms_over_xmpp.host.PhoneHost;
import com.ixnenex.sms_over_xmpp.host.UploadHost;
import com.ixnenex.sms_over_xmpp.repositories.KeyMappingRepository;
import com.ixnenex.sms_over_xmpp.services.SyncGcmTaskService;
import com.ixnenex.sms_over_xmpp.services.TaskIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** J33 message sync and its rules, the initial sync, SmsUtils' readers; J37 the scheduled retry of a failed sync. */
@RunWith(RobolectricTestRunner.class)
public class MessageSyncTest {

    /**
     * Milliseconds in one day; ages such as 8 * DAY for the offline rule and 4 * DAY for message
     * ages are built from it.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private static final String ME = "+15551230000";
    private static final String BOB = "+15551230001";
    private static final String CAROL = "+15551230002";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test so that every sync has a signed-in user and is allowed to run without
     * force.
     */
    @Before
    public void signedInAndXmppOnlineToday() throws Exception {
        Host.awaitAppInitialized();
        Host.signIn("alice", "alice@example.com", "secret1");
        LocalPreferences.Instance.setLastXmppOnlineDate(System.currentTimeMillis());
    }

    private void sync(boolean force) throws Exception {
        PhoneHost.run(new Intent(app, TaskIntentService.class).setAction("sync_messages").putExtra("force_sync_messages", force));
    }

    /** The bodies of the messages synced into the database. */
    private static String synced() {
        // String.valueOf turns a missing node into the text "null", so the contains checks also
        // work when nothing has synced.
        return String.valueOf(PhoneHost.dbValue("messages/desksms/alice"));
    }

    private long thread(String... numbers) {
        // Resolves the phone's thread id for exactly this set of numbers, the same id the sync
        // uses in its "C" keys; the order of the numbers doesn't matter because they go into a
        // set.
        return Telephony.Threads.getOrCreateThreadId(app, new HashSet<>(Arrays.asList(numbers)));
    }

    @Test
    public void syncCopiesSmsAndMmsWithContactsAndUploadedImages() throws Exception {
        PhoneHost.setPhone(ME, "");
        PhoneHost.addContact("Bob", BOB);
        long now = System.currentTimeMillis();
        // The id of the inserted SMS is the last segment of its content Uri; the sync stores the
        // message under "M" plus that id.
        String smsId = PhoneHost.receiveSms(BOB, "hello", now - 60000).getLastPathSegment();
        // An MMS from CAROL sent to ME and BOB, with an image, so it lands in a three-number
        // thread and has an attachment to upload.
        long mmsId = PhoneHost.receiveMms(CAROL, new String[] { ME, BOB }, "look", UploadHost.png(), now);
        sync(false);

        String sms = "conversations/desksms/alice/C" + thread(BOB);
        assertEquals(BOB, PhoneHost.dbValue(sms + "/recipients/0/number"));
        assertEquals("Bob", PhoneHost.dbValue(sms + "/name"));
        // the id under which contact sync stores Bob's name (phone_number_contacts)
        assertEquals(ContactsUtil.getPhoneNumberContacts().get(0).getId(), PhoneHost.dbValue(sms + "/recipients/0/contactId"));
        assertEquals("hello", PhoneHost.dbValue("messages/desksms/alice/C" + thread(BOB) + "/M" + smsId + "/body"));

        // The thread id covers all three numbers, ME included, while the stored recipients list
        // only has the other two.
        long group = thread(CAROL, ME, BOB);
        List<?> recipients = (List<?>) PhoneHost.dbValue("conversations/desksms/alice/C" + group + "/recipients");
        assertEquals(String.valueOf(recipients), 2, recipients.size());
        assertFalse(String.valueOf(recipients), String.valueOf(recipients).contains(ME));
        Map<?, ?> mms = (Map<?, ?>) PhoneHost.dbValue("messages/desksms/alice/C" + group + "/M" + mmsId);
        assertEquals("look", mms.get("body"));
        Map<?, ?> image = (Map<?, ?>) ((Map<?, ?>) mms.get("attachments")).values().iterator().next();
        // An attachment status of 1 comes with a blob that the server can return by the stored
        // key.
        assertEquals(1L, image.get("status"));
        assertNotNull(Host.server().getBlob((String) image.get("blobKey")));
    }

    /** The initial sync is a sync run in the foreground, with its notification. */
    @Test
    public void theInitialSyncRunsInTheForeground() throws Exception {
        PhoneHost.receiveSms(BOB, "hello", System.currentTimeMillis());
        ServiceController<TaskIntentService> service = Robolectric.buildService(TaskIntentService.class).create();
        Intent initial = new Intent(app, TaskIntentService.class).setAction(TaskIntentService.ACTION_SYNC_INITIAL_MESSAGES);
        // Calls the service's handler directly on a worker thread with the initial-sync intent, so
        // the shadow of this service instance records the foreground notification it posts.
        Host.onWorkerThread(() -> ReflectionHelpers.callInstanceMethod(service.get(), "onHandleIntent", ClassParameter.from(Intent.class, initial)));
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertTrue(synced().contains("hello"));
    }

    /** SmsUtils' readers of unread messages and of whole conversations (MMS dates are seconds). */
    @Test
    public void theUnreadReadersCountOnlyUnreadMessagesAndAConversationEndsWithItsNewest() throws Exception {
        long now = System.currentTimeMillis();
        PhoneHost.receiveSms(BOB, "unread sms", now - 60000);
        ContentValues read = new ContentValues();
        read.put(Telephony.Sms.READ, 1);
        // The second SMS is marked read by updating its own Uri, so it is the only read message
        // among the three.
        app.getContentResolver().update(PhoneHost.receiveSms(BOB, "read sms", now - 30000), read, null, null);
        PhoneHost.receiveMms(CAROL, new String[] { ME }, "unread mms", null, now);

        List<String> unread = new ArrayList<>();
        for (Sms sms : SmsUtils.getUnreadSmsList(now - DAY)) {
            unread.add(sms.getBody());
        }
        // The MMS at now sorts ahead of the SMS at now - 60000, which only works if the reader
        // puts MMS dates in seconds on the same scale as SMS dates in milliseconds; the read SMS
        // is left out.
        assertEquals(Arrays.asList("unread mms", "unread sms"), unread);
        assertEquals(2, SmsUtils.getTotalUnreadSmsCount(now - DAY));
        String bobThread = String.valueOf(thread(BOB));
        // Asks for conversations since one day ago, at most 10: BOB's thread and the thread of
        // CAROL's MMS, two in all.
        List<Conversation> conversations = SmsUtils.getAllConversations(now - DAY, 10);
        assertEquals(2, conversations.size());
        for (Conversation conversation : conversations) {
            // BOB's thread ends with "read sms" (now - 30000), its newest message, even though it
            // is read and "unread sms" is not.
            assertEquals(conversation.getId().equals(bobThread) ? "read sms" : "unread mms", conversation.getLastMessage().getBody());
        }
    }

    @Test
    public void withoutForceNothingIsSentWhenXmppWasOfflineForAWeek() throws Exception {
        // 8 days offline is more than a week, so the sync without force below writes nothing.
        LocalPreferences.Instance.setLastXmppOnlineDate(System.currentTimeMillis() - 8 * DAY);
        PhoneHost.receiveSms(BOB, "hello", System.currentTimeMillis());
        sync(false);
        assertNull(PhoneHost.dbValue("messages/desksms/alice"));
        sync(true);
        assertTrue(synced().contains("hello"));
    }

    @Test
    public void aSyncedMessageIsNotSentAgain() throws Exception {
        PhoneHost.receiveSms(BOB, "once", System.currentTimeMillis());
        sync(false);
        // Clears the server side, so a message that showed up again could only come from a new
        // upload; the forced sync still leaves out "once", so what has been synced is tracked on
        // the phone, not read back from the server.
        PhoneHost.db("messages/desksms/alice").removeValue();
        PhoneHost.receiveSms(BOB, "next", System.currentTimeMillis());
        sync(true);
        assertTrue(synced().contains("next"));
        assertFalse(synced().contains("once"));
    }

    @Test
    public void theNextSyncStartsFromTheNewestSyncedMessage() throws Exception {
        long now = System.currentTimeMillis();
        PhoneHost.receiveSms(BOB, "four days old", now - 4 * DAY);
        PhoneHost.receiveSms(BOB, "two days old", now - 2 * DAY);
        sync(false);
        // A first sync takes the two-day-old message but not the four-day-old one, so its window
        // starts somewhere between those ages.
        assertTrue(synced().contains("two days old"));
        assertFalse(synced().contains("four days old"));

        PhoneHost.receiveSms(BOB, "one day old", now - DAY);
        // Dated one minute before the newest synced message (now - 2 * DAY), so it is left out
        // even though it is younger than four days: the next sync starts from the newest synced
        // message, not from the first window.
        PhoneHost.receiveSms(BOB, "older than the last sync", now - 2 * DAY - 60000);
        sync(false);
        assertTrue(synced().contains("one day old"));
        assertFalse(synced().contains("older than the last sync"));
    }

    @Test
    public void aFailedSyncIsRetriedByTheScheduledJob() throws Exception {
        SQLiteOpenHelper keyMappings = (SQLiteOpenHelper) KeyMappingRepository.Instance;
        keyMappings.getWritableDatabase().execSQL("ALTER TABLE keymappings RENAME TO keymappings_lost");
        PhoneHost.receiveSms(BOB, "retried", System.currentTimeMillis());
        sync(false);
        assertNull(PhoneHost.dbValue("messages/desksms/alice"));
        keyMappings.getWritableDatabase().execSQL("ALTER TABLE keymappings_lost RENAME TO keymappings");

        // Runs the started services in order: first the scheduled job service, then the
        // sync_messages intent that it starts.
        List<Intent> started = PhoneHost.runStartedServices();
        assertEquals(SyncGcmTaskService.class.getName(), started.get(0).getComponent().getClassName());
        assertEquals("sync_messages", started.get(1).getAction());
        assertTrue(synced().contains("retried"));
        // No wake lock may stay held once the retried sync has finished.
        assertEquals(0, PhoneHost.heldWakeLocks());

        // Only the last two arguments are checked, as the attachmentId and username extras of the
        // upload intent.
        SyncGcmTaskService.scheduleUploadMessageAttachment("7", "8", "A9", "alice");
        // Runs the scheduled job service, whose own started service is the upload intent read on
        // the next line.
        PhoneHost.run(PhoneHost.awaitStartedService(0));
        Intent upload = PhoneHost.awaitStartedService(0);
        assertEquals("upload_message_attachment", upload.getAction());
        assertEquals("A9", upload.getStringExtra("attachmentId"));
        assertEquals("alice", upload.getStringExtra("username"));
    }
}
