/*
 * Walks through inviting contacts by email. Two contacts with addresses go into the contact store,
 * one of them through a Data row carrying its own display name, and the invite screen lists both
 * already checked. The test checks the refusal when none is selected, then sends one contact,
 * confirms, enters the user's full name and expects a thank-you dialog. It then reads the uploaded
 * invite file from the server, the name saved in the user's server metadata and the analytics
 * event in the log.
 */
package com.ixnenex.sms_over_xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.contacts.AndroidContact;
import com.ixnenex.droidutils.ui.FragmentContainerActivity;
import com.ixnenex.sms_over_xmpp.host.Host;
import com.ixnenex.sms_over_xmpp.host.ScreenHost;
import com.ixnenex.sms_over_xmpp.ui.fragments.InviteEmailFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;

import standin.phone.ContactsStoreProvider;

/** J16 invite by email. */
@RunWith(RobolectricTestRunner.class)
public class InviteEmailTest {

    @Test
    public void theChosenEmailContactsAreUploadedWithTheUsersName() throws Exception {
        Host.awaitAppInitialized();
        Host.signIn("alice", "alice@example.com", "secret1");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContactsStoreProvider.addContact(resolver, "Bob", "+15551230001", "bob@example.com", null);
        // an address that carries its own display name
        ContentValues jane = new ContentValues();
        // The raw contact is added without an address; the Email row built here gives it one,
        // linked through RAW_CONTACT_ID.
        jane.put(Email.RAW_CONTACT_ID, ContactsStoreProvider.addContact(resolver, "Jane", null, null, null));
        jane.put(Email.MIMETYPE, Email.CONTENT_ITEM_TYPE);
        jane.put(Email.ADDRESS, "jane@example.com");
        // The uploaded line shows this comma turned into a space, "Doe  Jane" with two spaces,
        // since a comma separates name from address in that line.
        jane.put(Email.DISPLAY_NAME, "Doe, Jane");
        resolver.insert(ContactsContract.Data.CONTENT_URI, jane);

        FragmentContainerActivity screen = ScreenHost.open(InviteEmailFragment.class, null);
        ListView list = (ListView) screen.findViewById(R.id.contactsListView);
        // The rows are awaited because the screen loads its contacts after opening.
        ScreenHost.await(() -> list.getAdapter().getCount() == 2, "the e-mail contacts listed");
        ScreenHost.remakeView(screen, R.id.contactsListView);
        assertEquals(2, list.getAdapter().getCount());
        // Every listed contact starts out checked.
        assertTrue(((AndroidContact) list.getAdapter().getItem(0)).isChecked() && ((AndroidContact) list.getAdapter().getItem(1)).isChecked());
        ScreenHost.tap(screen, R.id.toggleSelectedContactsButton);
        ScreenHost.tap(screen, R.id.emailButton);
        // With nothing checked, the email button only brings up this refusal.
        ScreenHost.awaitDialog("Please select at least 50 contacts.");

        ScreenHost.tap(screen, R.id.toggleSelectedContactsButton);
        // The toggle checks both rows again, and tapping row 1 unchecks it, so only row 0, the
        // contact with its own display name, remains and the confirmation counts one.
        ScreenHost.tapRow(screen, R.id.contactsListView, 1);
        // A contact with no display name on its email row shows its address as the email display
        // name.
        assertEquals("bob@example.com", ((AndroidContact) list.getAdapter().getItem(1)).getEmailDisplayName());
        ScreenHost.tap(screen, R.id.emailButton);
        ScreenHost.awaitDialog("Are you sure you want to email 1 contacts?");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the name prompt that follows the confirmation is showing before
        // it is answered.
        Host.idleMainLooper();
        ScreenHost.answerInputDialog("Alice Smith");
        ScreenHost.awaitDialog("Thank you for inviting your friends!");

        // One line per selected contact, name then address, joined by a comma and ended by a
        // newline.
        assertEquals("Doe  Jane,jane@example.com\n", new String(Host.server().getBlob("invite_emails.txt"), StandardCharsets.UTF_8));
        assertEquals("Alice Smith", Host.signedInUserOnServer().getMetadata().get("fullname"));
        // Flushed so that the event reaches the log before it is scanned; it must report a
        // totalCount of 1.
        AppDelegateBase.getInstance().getAnalyticsProvider().flush();
        boolean recorded = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            String message = String.valueOf(item.msg);
            recorded |= message.contains("event invite_via_email") && message.contains("totalCount=1");
        }
        assertTrue(recorded);
    }
}
