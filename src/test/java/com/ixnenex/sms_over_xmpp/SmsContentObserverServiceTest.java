/*
 * Starts the observer service for a signed-in user and checks which services it starts when the
 * phone's store changes, when XMPP comes online and when send tasks appear, then that it starts
 * none after being stopped. sendTask writes tasks into the database, startedServices collects
 * started intents until a second passes with none, and assertSyncStarted checks a sync intent's
 * action, force flag and wake lock id.
 */
package com.ixnenex.sms_over_xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ixnenex.droidutils.ServiceBase;
import com.ixnenex.droidutils.WakeLockManager;
import com.ixnenex.sms_over_xmpp.core.LocalPreferences;
import com.ixnenex.sms_over_xmpp.host.Host;
import com.ixnenex.sms_over_xmpp.host.PhoneHost;
import com.ixnenex.sms_over_xmpp.services.SmsContentObserverService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** J32: the live observer of the phone's store, with the send-task and XMPP-online listeners. */
@RunWith(RobolectricTestRunner.class)
public class SmsContentObserverServiceTest {

    /**
     * Writes a task under alice's path; the test shows that status 0 starts a send job and status
     * 1 does not.
     */
    private static void sendTask(String id, int status) {
        Map<String, Object> task = new HashMap<>();
        task.put("id", id);
        task.put("status", status);
        task.put("body", "hi");
        PhoneHost.db("send_sms_tasks/desksms/alice/" + id).setValue(task);
    }

    private static void assertSyncStarted(Intent intent, boolean forced) {
        assertEquals("sync_messages", intent.getAction());
        assertEquals(forced, intent.getBooleanExtra("force_sync_messages", false));
        // Every sync start carries a wake lock id extra.
        assertTrue(intent.hasExtra(WakeLockManager.EXTRA_WAKELOCK_ID));
    }

    /** The service starts the app asks for from now until a second passes without one. */
    private static List<Intent> startedServices() {
        List<Intent> started = new ArrayList<>();
        // Collecting until a one-second gap lets callers assert exact counts, zero included.
        for (Intent intent; (intent = PhoneHost.awaitStartedService(1000)) != null; ) {
            started.add(intent);
        }
        return started;
    }

    @Test
    public void observesTheStoreAndTheDatabaseUntilDestroyed() throws Exception {
        Host.awaitAppInitialized();
        Host.signIn("alice", "alice@example.com", "secret1");
        ServiceBase.builder().context(RuntimeEnvironment.getApplication()).serviceClass(SmsContentObserverService.class).start();
        List<Intent> started = PhoneHost.runStartedServices();
        // Among the services run after the start, index 1 is the initial sync, not forced.
        assertSyncStarted(started.get(1), false);

        PhoneHost.receiveSms("+15551230001", "hello", System.currentTimeMillis());
        started = startedServices();
        assertSyncStarted(started.get(0), false);

        // An XMPP presence forces one sync and records the online time, checked to fall within 60
        // seconds of now.
        PhoneHost.xmppOnline("alice", "laptop");
        started = startedServices();
        assertEquals(1, started.size());
        assertSyncStarted(started.get(0), true);
        assertTrue(System.currentTimeMillis() - LocalPreferences.Instance.getLastXmppOnlineDate() < 60000);

        sendTask("T1", 1);
        // Of T1 with status 1 and T2 with status 0, only T2 starts a send-task job.
        sendTask("T2", 0);
        started = startedServices();
        assertEquals(1, started.size());
        assertEquals("new_send_sms_task", started.get(0).getAction());
        assertEquals("T2", started.get(0).getStringExtra("send_sms_task_id"));

        // Once the service is stopped, a new SMS, a presence and a pending task start nothing, so
        // all its listeners were removed.
        PhoneHost.stopService(SmsContentObserverService.class);
        PhoneHost.receiveSms("+15551230001", "unobserved", System.currentTimeMillis());
        PhoneHost.xmppOnline("alice", "phone");
        sendTask("T3", 0);
        assertTrue(startedServices().isEmpty());
    }
}
