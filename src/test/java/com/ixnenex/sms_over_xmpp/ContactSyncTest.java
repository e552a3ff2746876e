/*
 * Drives the contact-sync screen end to end under Robolectric for a signed-in user, then checks
 * what the phone's database, the server's blob store and local storage hold afterwards. Two
 * contacts go into the device contact store, and the screen is opened and its list awaited. Taps
 * on the toggle and save buttons start services, which the test runs itself through
 * PhoneHost.runStartedServices. A second visit checks that the saved selection comes back checked,
 * and that narrowing it to one contact removes the other's node and local id. The second test runs
 * the two picture services directly with uploads failing, to follow the file_upload retry path.
 */
package com.ixnenex.sms_over_xmpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Intent;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixnenex.droidutils.contacts.AndroidContact;
import com.ixnenex.droidutils.ui.FragmentContainerActivity;
import com.ixnenex.sms_over_xmpp.core.LocalPreferences;
import com.ixnenex.sms_over_xmpp.host.Host;
import com.ixnenex.sms_over_xmpp.host.PhoneHost;
import com.ixnenex.sms_over_xmpp.host.ScreenHost;
import com.ixnenex.sms_over_xmpp.host.UploadHost;
import com.ixnenex.sms_over_xmpp.models.SyncedContact;
import com.ixnenex.sms_over_xmpp.repositories.KeyMappingRepository;
import com.ixnenex.sms_over_xmpp.repositories.SyncedContactRepository;
import com.ixnenex.sms_over_xmpp.services.ContactPictureSyncIntentService;
import com.ixnenex.sms_over_xmpp.services.TaskIntentService;
import com.ixnenex.sms_over_xmpp.ui.fragments.ContactSyncFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import standin.phone.ContactsStoreProvider;

/** J20 contact sync: the screen, the contacts and their pictures; the initial sync's picture keys. */
@RunWith(RobolectricTestRunner.class)
public class ContactSyncTest {

    private static final String BOB = "+15551230001";
    private static final String CAROL = "+15551230002";
    /**
     * Database path holding the signed-in user's synced contacts, one child node per contact id;
     * node() and pictureKey() read beneath it.
     */
    private static final String CONTACTS = "phone_number_contacts/desksms/alice";

    /**
     * The Robolectric application's resolver, used to insert device contacts before a screen is
     * opened or a service is run.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Runs before each test, so every test starts initialised and signed in; the sign-in comes
     * after the wait for initialisation.
     */
    @Before
    public void signedIn() throws Exception {
        Host.awaitAppInitialized();
        Host.signIn("alice", "alice@example.com", "secret1");
    }

    /** The screen's rows once its contacts have loaded. */
    @SuppressWarnings("unchecked")
    private static ArrayAdapter<AndroidContact> rows(FragmentContainerActivity screen, int count) {
        // The count is awaited rather than read at once, because the rows appear only once the
        // screen's contacts have loaded.
        ListView list = (ListView) screen.findViewById(R.id.contactsListView);
        ScreenHost.await(() -> list.getAdapter().getCount() == count, count + " contacts listed");
        // The cast holds only if the list's adapter is an ArrayAdapter of AndroidContact, as the
        // screen sets it.
        return (ArrayAdapter<AndroidContact>) list.getAdapter();
    }

    private static Map<?, ?> node(String id) {
        // Casts whatever the database holds at the contact's path; a node that holds no map would
        // fail here with a ClassCastException.
        return (Map<?, ?>) PhoneHost.dbValue(CONTACTS + "/" + id);
    }

    private static String pictureKey(String id) {
        // Null when the node has no pictureUploadKey field, as for the contact added without
        // picture bytes.
        return (String) node(id).get("pictureUploadKey");
    }

    @Test
    public void theScreenSyncsTheChosenContactsAndTheirPictures() throws Exception {
        // Only this raw contact id is kept, because the email-contacts path checked later is keyed
        // by it rather than by a list row id.
        long carolContact = ContactsStoreProvider.addContact(resolver, "Carol", CAROL, "carol@example.com", null);
        // Only this contact gets picture bytes, so one node should name an uploaded picture and
        // the other should name none.
        ContactsStoreProvider.addContact(resolver, "Bob", BOB, null, UploadHost.png());

        FragmentContainerActivity screen = ScreenHost.open(ContactSyncFragment.class, null);
        ArrayAdapter<AndroidContact> rows = rows(screen, 2);
        // The list view is rebuilt and the same two rows must still be there afterwards.
        ScreenHost.remakeView(screen, R.id.contactsListView);
        assertEquals(2, rows.getCount());
        // The contact added second is listed first; the index-based lookups further down rely on
        // this order.
        assertEquals("Bob", rows.getItem(0).getName());
        // Nothing is checked on a first visit, so a single tap on the toggle selects both
        // contacts.
        assertFalse(rows.getItem(0).isChecked() || rows.getItem(1).isChecked());
        ScreenHost.tap(screen, R.id.toggleSelectedContactsButton);
        ScreenHost.tap(screen, R.id.saveButton);
        ScreenHost.awaitDialog("DeskSMS will now start syncing your contacts.");
        // The save's services are run and their intents returned in start order: the
        // picture-upload task first, then the picture sync service.
        List<Intent> started = PhoneHost.runStartedServices();
        assertEquals("upload_contact_pictures_task", started.get(0).getAction());
        assertEquals(ContactPictureSyncIntentService.class.getName(), started.get(1).getComponent().getClassName());

        // A row's id is the key of that contact's node under CONTACTS.
        String bob = rows.getItem(0).getId();
        String carol = rows.getItem(1).getId();
        assertEquals(BOB, node(bob).get("phoneNumber"));
        assertEquals(true, node(bob).get("hasPicture"));
        assertEquals("image/png", Host.server().getBlobContentType(pictureKey(bob)));
        assertEquals("Carol", node(carol).get("name"));
        assertNull(pictureKey(carol));
        // The contact with an address is also written under an email-contacts path keyed by its
        // raw id, and that id is stored again in the node's id field.
        assertEquals(String.valueOf(carolContact), PhoneHost.dbValue("email_contacts/desksms/alice/" + carolContact + "/id"));
        boolean bobRecorded = false;
        // The cast assumes the KeyMappingRepository instance is also a SyncedContactRepository.
        // The flag turns true only if some record has row 0's id and is marked both as having a
        // picture and as picture-synced.
        for (SyncedContact synced : ((SyncedContactRepository) KeyMappingRepository.Instance).getAllSyncedContacts()) {
            bobRecorded |= synced.getContactId().equals(bob) && synced.isHasPicture() && synced.isPictureSynced();
        }
        assertTrue(bobRecorded);

        // the next visit shows both as synced; clearing them all leaves nothing to save
        screen = ScreenHost.open(ContactSyncFragment.class, null);
        rows = rows(screen, 2);
        assertTrue(rows.getItem(0).isChecked() && rows.getItem(1).isChecked());
        ScreenHost.tap(screen, R.id.toggleSelectedContactsButton);
        ScreenHost.tap(screen, R.id.saveButton);
        // With every row cleared, the save is refused with a dialog.
        ScreenHost.awaitDialog("Please select at least 1 contact.");
        // The refused save starts no service.
        assertTrue(PhoneHost.runStartedServices().isEmpty());

        // Tapping row 1 re-selects only that contact, so the save leaves exactly its id, both as
        // the only child under CONTACTS and in local preferences; the other node is removed.
        ScreenHost.tapRow(screen, R.id.contactsListView, 1);
        ScreenHost.tap(screen, R.id.saveButton);
        PhoneHost.runStartedServices();
        assertEquals(Collections.singleton(carol), ((Map<?, ?>) PhoneHost.dbValue(CONTACTS)).keySet());
        assertEquals(Collections.singleton(carol), LocalPreferences.Instance.getSyncedContactIds());
    }

    /**
     * The initial sync (J10) starts both services without a list, so each reads the contacts
     * itself; a picture whose upload fails goes to a file_upload job, which retries until it
     * reaches the server, under the key that the contact's node names.
     */
    @Test
    public void initialSyncPicturesAndTheirRetriesUseTheKeyOfTheNode() throws Exception {
        ContactsStoreProvider.addContact(resolver, "Bob", BOB, null, UploadHost.png());
        // From here on uploads fail, so the picture stays in a temp file named by its key instead
        // of reaching the server.
        UploadHost.failUploads();
        PhoneHost.run(new Intent(RuntimeEnvironment.getApplication(), TaskIntentService.class).setAction("upload_contact_pictures_task"));
        PhoneHost.run(new Intent(RuntimeEnvironment.getApplication(), ContactPictureSyncIntentService.class));

        // Only one contact exists, so the single child key under CONTACTS is its id.
        String key = pictureKey(((Map<?, ?>) PhoneHost.dbValue(CONTACTS)).keySet().iterator().next().toString());
        assertNull(Host.server().getBlob(key));
        // The temp file's bytes are kept so the eventual upload can be compared with them byte for
        // byte.
        byte[] picture = Files.readAllBytes(UploadHost.tempFile(key).toPath());
        // The first service the app starts after the failed upload is run; the next service
        // awaited after it must be the file_upload job.
        PhoneHost.run(PhoneHost.awaitAppService());
        Intent upload = PhoneHost.awaitAppService();
        assertEquals("file_upload", upload.getAction());
        PhoneHost.run(upload);
        // With uploads still failing, the job leaves the temp file in place.
        assertTrue(UploadHost.tempFile(key).exists());

        UploadHost.restoreUploads();
        // Once uploads work again, running the started services stores the same bytes under the
        // node's key and deletes the temp file.
        PhoneHost.runStartedServices();
        assertArrayEquals(picture, Host.server().getBlob(key));
        assertFalse(UploadHost.tempFile(key).exists());
    }
}
