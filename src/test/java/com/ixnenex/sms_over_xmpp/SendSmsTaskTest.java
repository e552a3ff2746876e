/*
 * Robolectric tests of send tasks: a task written under send_sms_tasks is picked up by
 * TaskIntentService, sent by the emulated radio or as an MMS to a test MMSC, and its status and
 * the synced message are written back. Before each test a received SMS from BOB is synced, so a
 * conversation and its thread id already exist on both sides. In these tests a task starts at
 * status 0, a task already at 1 is left alone, a sent task ends at 2 and a failed one at 3 with
 * its reason in statusDetails. The last tests deliver push data messages, which start the task or
 * a forced sync only for a signed-in user.
 */
package com.ixnenex.sms_over_xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsManager;

import com.google.android.mms.pdu_alt.EncodedStringValue;
import com.google.android.mms.pdu_alt.PduBody;
import com.google.android.mms.pdu_alt.PduParser;
import com.google.android.mms.pdu_alt.SendReq;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.sms_over_xmpp.core.LocalPreferences;
import com.ixnenex.sms_over_xmpp.host.Host;
import com.ixnenex.sms_over_xmpp.host.PhoneHost;
import com.ixnenex.sms_over_xmpp.host.RadioHost;
import com.ixnenex.sms_over_xmpp.host.ScreenHost;
import com.ixnenex.sms_over_xmpp.services.TaskIntentService;
import com.ixnenex.sms_over_xmpp.ui.fragments.MMSSettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/** J34 send SMS tasks, the MMS path of SmsUtils.sendSms, J38 push messages. */
@RunWith(RobolectricTestRunner.class)
public class SendSmsTaskTest {

    private static final String BOB = "+15551230001";
    private static final String CAROL = "+15551230002";

    private final Application app = RuntimeEnvironment.getApplication();
    private final long created = System.currentTimeMillis() - 1000;
    private String bobThread;
    private String bobSmsId;

    @Before
    public void signedInWithAConversationSynced() throws Exception {
        Host.awaitAppInitialized();
        Host.signIn("alice", "alice@example.com", "secret1");
        bobSmsId = PhoneHost.receiveSms(BOB, "are you there?", System.currentTimeMillis() - 60000).getLastPathSegment();
        bobThread = String.valueOf(Telephony.Threads.getOrCreateThreadId(app, BOB));
        // Forces a sync, so the conversation with BOB is on the server before any task names it.
        run("sync_messages", null);
    }

    private void run(String action, String taskId) throws Exception {
        // Every run is forced, so the sync that follows a send isn't skipped because XMPP was
        // offline; a null task id is passed through as a null extra.
        PhoneHost.run(new Intent(app, TaskIntentService.class).setAction(action)
                .putExtra("force_sync_messages", true).putExtra("send_sms_task_id", taskId));
    }

    /** The XMPP side shows the outgoing message as the conversation's last one and writes the task. */
    private void xmppSideSends(String id, int status, String conversation, String body, long groupThread, String... to) {
        Map<String, Object> message = new HashMap<>();
        message.put("id", id);
        message.put("threadId", conversation);
        message.put("body", body);
        // Type 2 is Android's sent-message type, so this lastMessage stands for the outgoing text.
        message.put("type", 2);
        message.put("date", created);
        PhoneHost.db("conversations/desksms/alice/C" + conversation + "/lastMessage").setValue(message);
        Map<String, Object> task = new HashMap<>();
        task.put("id", id);
        task.put("conversationId", conversation);
        task.put("body", body);
        task.put("createdBy", "alice@example.com/laptop");
        task.put("utcCreateDate", created);
        task.put("toNumbers", Arrays.asList(to));
        // A nonzero group thread id makes the task a group MMS, sent to that phone thread's
        // numbers.
        task.put("groupMMS", groupThread != 0);
        task.put("groupMMSThreadId", groupThread);
        task.put("status", status);
        PhoneHost.db("send_sms_tasks/desksms/alice/" + id).setValue(task);
    }

    private static Object task(String id, String field) {
        // Null when the field or task doesn't exist.
        return PhoneHost.dbValue("send_sms_tasks/desksms/alice/" + id + "/" + field);
    }

    @Test
    public void aTaskIsSentByTheRadioMirroredAndSyncedUnderItsOwnId() throws Exception {
        xmppSideSends("T1", 0, bobThread, "on my way", 0, BOB);
        RadioHost.answer(Activity.RESULT_OK);
        // The radio is told to answer RESULT_OK before the task runs, so the send succeeds on its
        // first try.
        run("new_send_sms_task", "T1");

        assertEquals(Arrays.asList("on my way"), RadioHost.sent());
        assertEquals(2L, task("T1", "status"));
        Map<?, ?> messages = (Map<?, ?>) PhoneHost.dbValue("messages/desksms/alice/C" + bobThread);
        // The sent message is stored as "MT1", under the task id, next to the received one, and no
        // second copy appears under a phone message id.
        assertEquals(new HashSet<>(Arrays.asList("M" + bobSmsId, "MT1")), messages.keySet());
        Map<?, ?> sent = (Map<?, ?>) messages.get("MT1");
        assertEquals("on my way", sent.get("body"));
        assertEquals(2L, sent.get("type"));
        assertEquals(created, sent.get("date"));
        assertEquals("T1", PhoneHost.dbValue("conversations/desksms/alice/C" + bobThread + "/lastMessage/id"));
    }

    /** The XMPP side may name a new conversation by its number; the synced text keeps that name. */
    @Test
    public void aTaskToANewNumberIsSyncedUnderTheConversationIdItCameWith() throws Exception {
        String dave = "+15551230003";
        // The conversation is keyed by the number itself instead of a phone thread id, since the
        // phone has no thread with this number yet.
        PhoneHost.db("conversations/desksms/alice/C" + dave + "/id").setValue(dave);
        PhoneHost.db("conversations/desksms/alice/C" + dave + "/recipients/0/number").setValue(dave);
        xmppSideSends("T1", 0, dave, "hi dave", 0, dave);
        RadioHost.answer(Activity.RESULT_OK);
        run("new_send_sms_task", "T1");
        // Runs the sync that the send started.
        PhoneHost.runStartedServices();
        assertEquals(Collections.singleton("MT1"), ((Map<?, ?>) PhoneHost.dbValue("messages/desksms/alice/C" + dave)).keySet());
        // Only the two conversations exist afterwards, so the send added no second conversation
        // under the new phone thread id.
        assertEquals(new HashSet<>(Arrays.asList("C" + bobThread, "C" + dave)), ((Map<?, ?>) PhoneHost.dbValue("conversations/desksms/alice")).keySet());
    }

    @Test
    public void aGroupMmsGoesToTheMmscOfTheMmsSettingsWithTheRecipientsOfThePhoneThread() throws Exception {
        // An MMS between CAROL and BOB creates the group thread that the task will name.
        PhoneHost.receiveMms(CAROL, new String[] { BOB }, "party?", null, System.currentTimeMillis());
        long group = Telephony.Threads.getOrCreateThreadId(app, new HashSet<>(Arrays.asList(BOB, CAROL)));
        run("sync_messages", null);
        // The MMSC URL is set through the settings screen, so the send has to read the saved
        // setting to reach the test server.
        ScreenHost.tap(ScreenHost.open(MMSSettingsFragment.class, null), "mmsc_url");
        ScreenHost.answerInputDialog(Host.server().getUrl() + "mmsc");

        xmppSideSends("T1", 0, String.valueOf(group), "count me in", group);
        run("new_send_sms_task", "T1");

        // The first PDU the test MMSC received, parsed as a send request.
        SendReq mms = (SendReq) new PduParser(Host.server().getMmsPdus().get(0)).parse();
        String to = EncodedStringValue.concat(mms.getTo());
        assertTrue(to, to.contains(BOB) && to.contains(CAROL));
        PduBody body = mms.getBody();
        // The text is the last part of the MMS body.
        assertEquals("count me in", new String(body.getPart(body.getPartsNum() - 1).getData(), StandardCharsets.UTF_8));
        assertEquals(2L, task("T1", "status"));
        assertEquals((long) Telephony.Sms.STATUS_COMPLETE, PhoneHost.dbValue("messages/desksms/alice/C" + group + "/MT1/status"));
    }

    @Test
    public void onlyNewTasksAreTakenAndSuccessBodiesEndAsSentWithoutSending() throws Exception {
        RadioHost.answer(Activity.RESULT_OK);
        xmppSideSends("T1", 1, bobThread, "taken by an earlier run", 0, BOB);
        run("new_send_sms_task", "T1");
        // A task already at status 1 is left as it is.
        assertEquals(1L, task("T1", "status"));

        xmppSideSends("T2", 0, bobThread, "!!success", 0, BOB);
        run("new_send_sms_task", "T2");
        assertEquals(2L, task("T2", "status"));
        assertEquals("!!success force.", task("T2", "statusDetails"));
        assertEquals((long) Telephony.Sms.STATUS_COMPLETE, PhoneHost.dbValue("conversations/desksms/alice/C" + bobThread + "/lastMessage/status"));
        assertTrue(RadioHost.sent().isEmpty());
    }

    @Test
    public void aGoneGroupThreadAndARadioErrorEndAtFailedWithTheirReason() throws Exception {
        // Thread 999 isn't a phone thread, so the task fails with the not-found message.
        xmppSideSends("T1", 0, bobThread, "to a deleted group", 999);
        run("new_send_sms_task", "T1");
        assertEquals(3L, task("T1", "status"));
        assertTrue(((String) task("T1", "statusDetails")).startsWith("We were unable to find this conversation on your phone."));

        RadioHost.answer(SmsManager.RESULT_ERROR_NO_SERVICE);
        xmppSideSends("T2", 0, bobThread, "no signal", 0, BOB);
        run("new_send_sms_task", "T2");
        // With no service, the radio is tried five times before the task fails.
        assertEquals(Collections.nCopies(5, "no signal"), RadioHost.sent());
        assertEquals(3L, task("T2", "status"));
        assertEquals("SmsManager.RESULT_ERROR_NO_SERVICE", task("T2", "statusDetails"));
        assertEquals((long) Telephony.Sms.STATUS_FAILED, PhoneHost.dbValue("messages/desksms/alice/C" + bobThread + "/MT2/status"));
        // A failed send still leaves the task as the conversation's last message, with its status
        // set to failed.
        assertEquals("T2", PhoneHost.dbValue("conversations/desksms/alice/C" + bobThread + "/lastMessage/id"));
    }

    /** A data message from Play services, handed to the app through firebase-messaging's own delivery. */
    private void push(String... keysAndValues) throws Exception {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("from", "100000000001");
        // Extras come in key/value pairs; an odd count would index past the end of the array.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        PhoneHost.deliverFcm(message);
    }

    @Test
    public void aTaskPushSendsTheTaskAndAnOnlinePushForcesASync() throws Exception {
        xmppSideSends("T1", 0, bobThread, "pushed", 0, BOB);
        RadioHost.answer(Activity.RESULT_OK);
        push("data_type", "send_sms_task", "send_sms_task_id", "T1");
        // The push starts a service with the task id, and running it sends the task.
        assertEquals("T1", PhoneHost.runStartedServices().get(0).getStringExtra("send_sms_task_id"));
        assertEquals(2L, task("T1", "status"));
        assertEquals(Arrays.asList("pushed"), RadioHost.sent());
        assertEquals(0, PhoneHost.heldWakeLocks());

        LocalPreferences.Instance.setLastXmppOnlineDate(0);
        push("data_type", "XMPP_USER_ONLINE", "xmpp_resource", "laptop");
        Intent sync = PhoneHost.runStartedServices().get(0);
        assertEquals("sync_messages", sync.getAction());
        assertTrue(sync.getBooleanExtra("force_sync_messages", false));
        assertTrue(System.currentTimeMillis() - LocalPreferences.Instance.getLastXmppOnlineDate() < 60000);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("event xmpp_user_online {xmpp_resource=laptop}")));
    }

    @Test
    public void aSignedOutUsersPushIsDropped() throws Exception {
        // Clearing the auth preferences signs the user out before the pushes come in.
        MDRSAuthPreferences.Instance.clear();
        push("data_type", "send_sms_task", "send_sms_task_id", "T1");
        push("data_type", "xmpp_user_online");
        assertTrue(PhoneHost.runStartedServices().isEmpty());
        // The online push recorded no date, so the value stays at 0.
        assertEquals(0, LocalPreferences.Instance.getLastXmppOnlineDate());
    }
}
