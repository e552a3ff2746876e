/*
 * Tests the two upload jobs run by TaskIntentService: the attachment job, which uploads an MMS
 * image a sync could not upload and marks it, and the file job, which uploads a temp file and
 * deletes it. A third test holds both jobs back until their user has signed out and another has
 * signed in, and checks that nothing is uploaded. Before each test alice signs in;
 * mmsSyncedWithoutItsImage runs a forced sync while UploadHost makes uploads fail, leaving an
 * attachment pending, and returns its database path.
 */
package com.ixnenex.sms_over_xmpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;

import com.ixnenex.sms_over_xmpp.core.LocalPreferences;
import com.ixnenex.sms_over_xmpp.core.UserProvider;
import com.ixnenex.sms_over_xmpp.host.Host;
import com.ixnenex.sms_over_xmpp.host.PhoneHost;
import com.ixnenex.sms_over_xmpp.host.UploadHost;
import com.ixnenex.sms_over_xmpp.services.SyncGcmTaskService;
import com.ixnenex.sms_over_xmpp.services.TaskIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** J35 attachment upload job, J36 file upload job, and the owner checks of both. */
@RunWith(RobolectricTestRunner.class)
public class UploadJobsTest {

    private static final String BOB = "+15551230001";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signedIn() throws Exception {
        Host.awaitAppInitialized();
        Host.signIn("alice", "alice@example.com", "secret1");
        LocalPreferences.Instance.setLastXmppOnlineDate(System.currentTimeMillis());
    }

    /** Syncs an MMS image while uploads fail; returns the database path of its attachment. */
    private String mmsSyncedWithoutItsImage(boolean sent) throws Exception {
        // Inserts an MMS from BOB carrying the PNG bytes.
        long mms = PhoneHost.receiveMms(BOB, new String[] { "+15551230000" }, "look", UploadHost.png(), System.currentTimeMillis());
        // For a sent message, moves it to the sent box through the content resolver.
        if (sent) {
            ContentValues box = new ContentValues();
            box.put(Telephony.Mms.MESSAGE_BOX, Telephony.Mms.MESSAGE_BOX_SENT);
            app.getContentResolver().update(Uri.parse("content://mms/" + mms), box, null, null);
        }
        // Uploads fail, so the sync stores the attachment without its image.
        UploadHost.failUploads();
        PhoneHost.run(new Intent(app, TaskIntentService.class).setAction("sync_messages").putExtra("force_sync_messages", true));
        // Uses the first thread key and the first attachment key under message "M" plus the row
        // id; for row 5 in thread T the path is messages/desksms/alice/T/M5/attachments/ followed
        // by that key.
        String thread = ((Map<?, ?>) PhoneHost.dbValue("messages/desksms/alice")).keySet().iterator().next().toString();
        String attachments = "messages/desksms/alice/" + thread + "/M" + mms + "/attachments";
        return attachments + "/" + ((Map<?, ?>) PhoneHost.dbValue(attachments)).keySet().iterator().next();
    }

    @Test
    public void theAttachmentJobUploadsTheImageOfASentMmsAndMarksIt() throws Exception {
        String attachment = mmsSyncedWithoutItsImage(true);
        String blobKey = (String) PhoneHost.dbValue(attachment + "/blobKey");
        // Status 0 marks an attachment whose image is not yet uploaded; the job sets it to 1.
        assertEquals(0L, PhoneHost.dbValue(attachment + "/status"));
        UploadHost.restoreUploads();

        List<Intent> started = PhoneHost.runStartedServices();
        // Once uploads work again, the last service run is the attachment job.
        assertEquals("upload_message_attachment", started.get(started.size() - 1).getAction());
        assertNotNull(Host.server().getBlob(blobKey));
        assertEquals(1L, PhoneHost.dbValue(attachment + "/status"));
    }

    @Test
    public void theFileJobUploadsTheTempFileAsTextOrBytesAndDeletesIt() throws Exception {
        // The text file is scheduled as a String with false and the picture as bytes with true;
        // both temp files exist right after scheduling.
        SyncGcmTaskService.scheduleFileForUpload("invites/emails.txt", "text/plain", "Bob,bob@example.com\n", false, "alice");
        SyncGcmTaskService.scheduleFileForUpload("pictures/bob.png", "image/png", UploadHost.png(), true, "alice");
        assertTrue(UploadHost.tempFile("invites/emails.txt").exists() && UploadHost.tempFile("pictures/bob.png").exists());
        PhoneHost.runStartedServices();

        // The text arrives as UTF-8 with its content type and the picture byte for byte, and both
        // temp files are deleted afterwards.
        assertEquals("Bob,bob@example.com\n", new String(Host.server().getBlob("invites/emails.txt"), StandardCharsets.UTF_8));
        assertEquals("text/plain", Host.server().getBlobContentType("invites/emails.txt"));
        assertArrayEquals(UploadHost.png(), Host.server().getBlob("pictures/bob.png"));
        assertFalse(UploadHost.tempFile("invites/emails.txt").exists() || UploadHost.tempFile("pictures/bob.png").exists());
    }

    /** A job handed to the task service runs after its user signed out, and again after another signed in. */
    @Test
    public void uploadJobsOfASignedOutOrAnotherUserUploadNothing() throws Exception {
        String blobKey = (String) PhoneHost.dbValue(mmsSyncedWithoutItsImage(false) + "/blobKey");
        SyncGcmTaskService.scheduleFileForUpload("invite_emails.txt", "text/plain", "Bob,bob@example.com\n", false, "alice");
        List<Intent> jobs = new ArrayList<>();
        // Drains every app service start, holding back TaskIntentService jobs and running
        // everything else, so exactly the attachment and file jobs remain.
        for (Intent start = PhoneHost.awaitAppService(); start != null; start = PhoneHost.awaitAppService()) {
            if (start.getComponent().getClassName().equals(TaskIntentService.class.getName())) {
                jobs.add(start);
            } else {
                PhoneHost.run(start);
            }
        }
        assertEquals(2, jobs.size());

        // Sign-out blocks, so it runs on a worker thread; bob then signs in before the held jobs
        // run.
        Host.onWorkerThread(() -> {
            UserProvider.handleSignout();
            return null;
        });
        Host.signIn("bob", "bob@example.com", "secret2");
        for (Intent job : jobs) {
            PhoneHost.run(job);
        }
        // Neither job uploads anything under the new user.
        assertNull(Host.server().getBlob(blobKey));
        assertNull(Host.server().getBlob("invite_emails.txt"));
    }
}
