/*
 * Sends system broadcasts, runs the services they start, and checks that each receiver starts the
 * observer and then a sync that carries a waiting message into the database for the signed-in
 * user. The Before method waits for start-up and sets the last XMPP online date to now. broadcast
 * sends an intent and runs whatever it started, and assertSynced checks the order of services, the
 * sync's action and wakeful flag, the stored message and that no wake lock is still held.
 */
package com.ixnenex.sms_over_xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Telephony;

import com.ixnenex.sms_over_xmpp.core.LocalPreferences;
import com.ixnenex.sms_over_xmpp.host.Host;
import com.ixnenex.sms_over_xmpp.host.PhoneHost;
import com.ixnenex.sms_over_xmpp.services.SmsContentObserverService;
import com.ixnenex.sms_over_xmpp.services.TaskIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/** J28-J31: the receivers that start observation and a message sync. */
@RunWith(RobolectricTestRunner.class)
public class SyncReceiversTest {

    /**
     * Sender number shared by every test.
     */
    private static final String BOB = "+15551230001";

    @Before
    public void xmppWasOnlineToday() {
        Host.awaitAppInitialized();
        // Each test starts with the last XMPP online date set to the current time.
        LocalPreferences.Instance.setLastXmppOnlineDate(System.currentTimeMillis());
    }

    private static List<Intent> broadcast(Intent intent) throws Exception {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Returns the intents of the services the broadcast started, after running them.
        return PhoneHost.runStartedServices();
    }

    /** The receiver started the observer, then a sync that carried the message into the database. */
    private static Intent assertSynced(List<Intent> started, String body) {
        // The observer must be started first and the sync second; the index order is part of the
        // check.
        assertEquals(SmsContentObserverService.class.getName(), started.get(0).getComponent().getClassName());
        Intent sync = started.get(1);
        assertEquals(TaskIntentService.class.getName(), sync.getComponent().getClassName());
        assertEquals("sync_messages", sync.getAction());
        assertTrue(sync.getBooleanExtra("wakeful_broadcast_receiver", false));
        Map<?, ?> messages = (Map<?, ?>) PhoneHost.dbValue("messages/desksms/alice");
        // The message text must appear in the string form of alice's messages map, for example
        // "body=hello"; the map itself is the failure message.
        assertTrue(String.valueOf(messages), String.valueOf(messages).contains("body=" + body));
        // Every wake lock taken for the broadcast is released once the sync has run.
        assertEquals(0, PhoneHost.heldWakeLocks());
        return sync;
    }

    @Test
    public void smsReceivedSyncsForASignedInUser() throws Exception {
        Intent smsReceived = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        PhoneHost.receiveSms(BOB, "before sign-in", System.currentTimeMillis());
        // Before anyone signs in, the same broadcast starts no service.
        assertTrue(broadcast(smsReceived).isEmpty());

        Host.signIn("alice", "alice@example.com", "secret1");
        PhoneHost.receiveSms(BOB, "hello", System.currentTimeMillis());
        Intent sync = assertSynced(broadcast(smsReceived), "hello");
        // The SMS sync waits 3 seconds before syncing and carries the original broadcast intent.
        assertEquals(3, sync.getIntExtra("sleep_before_sync_seconds", 0));
        assertEquals(smsReceived.getAction(), ((Intent) sync.getParcelableExtra("received_sms_intent")).getAction());
    }

    @Test
    public void mmsReceivedSyncsForASignedInUser() throws Exception {
        Host.signIn("alice", "alice@example.com", "secret1");
        PhoneHost.receiveMms(BOB, new String[] { "+15551239999" }, "a picture", null, System.currentTimeMillis());
        // Sent without the MMS type: Robolectric registers manifest receivers by their actions alone.
        Intent sync = assertSynced(broadcast(new Intent(Telephony.Sms.Intents.WAP_PUSH_RECEIVED_ACTION)), "a picture");
        // The MMS sync uses the same 3-second wait as the SMS one.
        assertEquals(3, sync.getIntExtra("sleep_before_sync_seconds", 0));
    }

    @Test
    public void bootSyncsForASignedInUser() throws Exception {
        Host.signIn("alice", "alice@example.com", "secret1");
        PhoneHost.receiveSms(BOB, "while off", System.currentTimeMillis());
        // Boot starts the same observer-then-sync pair for a message that arrived while the phone
        // was off.
        assertSynced(broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)), "while off");
    }

    @Test
    public void connectivityChangeSyncsOnlyWhenOnline() throws Exception {
        Host.signIn("alice", "alice@example.com", "secret1");
        PhoneHost.receiveSms(BOB, "while offline", System.currentTimeMillis());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the broadcast starts nothing; restoring it lets the same
        // broadcast sync the message received while offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        assertTrue(broadcast(change).isEmpty());

        shadowOf(cm).setActiveNetworkInfo(network);
        assertSynced(broadcast(change), "while offline");
    }
}
