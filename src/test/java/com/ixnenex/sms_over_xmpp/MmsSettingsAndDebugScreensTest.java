/*
 * Robolectric tests of three screens: MMS settings, debug info and the test SMS/MMS form. Each
 * test starts signed in, drives the screen through ScreenHost taps and dialog answers, and then
 * checks the shown rows, the stored settings or the messages synced to the server. The helpers
 * read list rows, edit a row through its input dialog, and read the synced messages, which the
 * debug and test-message screens produce by starting a sync.
 */
package com.ixnenex.sms_over_xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Telephony;
import android.widget.EditText;
import android.widget.ListView;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.phone.mms.MMSApnSettings;
import com.ixnenex.droidutils.ui.FragmentContainerActivity;
import com.ixnenex.droidutils.ui.model.SimpleListItem;
import com.ixnenex.sms_over_xmpp.core.LocalPreferences;
import com.ixnenex.sms_over_xmpp.host.Host;
import com.ixnenex.sms_over_xmpp.host.PhoneHost;
import com.ixnenex.sms_over_xmpp.host.ScreenHost;
import com.ixnenex.sms_over_xmpp.services.TaskIntentService;
import com.ixnenex.sms_over_xmpp.ui.fragments.DebugInfoFragment;
import com.ixnenex.sms_over_xmpp.ui.fragments.MMSSettingsFragment;
import com.ixnenex.sms_over_xmpp.ui.fragments.TestSmsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephony;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** J19 MMS settings, J25 debug info, J26 test SMS/MMS. */
@RunWith(RobolectricTestRunner.class)
public class MmsSettingsAndDebugScreensTest {

    private static final String ME = "+15551230000";
    private static final String BOB = "+15551230001";
    private static final String CAROL = "+15551230002";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signedIn() throws Exception {
        Host.awaitAppInitialized();
        Host.signIn("alice", "alice@example.com", "secret1");
    }

    /** The descriptions of a list screen's rows, in order. */
    private static List<String> shown(FragmentContainerActivity screen) {
        // The standard list id, so this only works on screens built on a list with that id.
        ListView list = screen.findViewById(android.R.id.list);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every adapter item is cast to SimpleListItem; a row of any other type would make the
            // cast fail.
            shown.add(((SimpleListItem) list.getAdapter().getItem(i)).getDescription());
        }
        return shown;
    }

    private static void edit(FragmentContainerActivity screen, String row, String text) {
        ScreenHost.tap(screen, row);
        ScreenHost.answerInputDialog(text);
        // Idling the main looper lets the saved value and the refreshed list show before the
        // caller checks them.
        Host.idleMainLooper();
    }

    /** The one message synced into a conversation. */
    private static Map<?, ?> only(String conversation) {
        Map<?, ?> messages = (Map<?, ?>) PhoneHost.dbValue("messages/desksms/alice/" + conversation);
        // Fails unless the conversation holds exactly one message, so a duplicate sync is caught
        // here.
        assertEquals(1, messages.size());
        return (Map<?, ?>) messages.values().iterator().next();
    }

    private static String synced() {
        return String.valueOf(PhoneHost.dbValue("messages/desksms/alice"));
    }

    @Test
    public void mmsSettingsShowAndSaveTheValuesAndResetToTheSimsDefaultApn() {
        // The number is given without a country code; row 3 shows it as +13105550100, so the
        // screen formats it with the country code.
        PhoneHost.setPhone("3105550100", "310260");
        FragmentContainerActivity screen = ScreenHost.open(MMSSettingsFragment.class, null);
        assertEquals("+13105550100", shown(screen).get(3));

        shadowOf(screen).clickMenuItem(R.id.reset_to_default);
        // After a reset the rows refresh later, so the test waits for row 0 to have a value before
        // reading all four rows (MMSC, proxy, port, phone).
        ScreenHost.await(() -> shown(screen).get(0) != null, "the default APN");
        assertEquals(Arrays.asList("http://mmsc.example.net/mms", "10.0.0.10", "8080", "+13105550100"), shown(screen));

        edit(screen, "mms_proxy", "");
        edit(screen, "mms_proxy_port", "");
        edit(screen, "phone_number", "(310) 555-0199");
        // Blank proxy fields show as empty rows, and the typed phone number "(310) 555-0199" is
        // stored as +13105550199.
        assertEquals(Arrays.asList("http://mmsc.example.net/mms", "", "", "+13105550199"), shown(screen));
        // A blank port is stored as 0.
        assertEquals(0, MMSApnSettings.Instance.getProxyPort());
        assertEquals("+13105550199", MMSApnSettings.Instance.getPhoneNumber());
    }

    @Test
    public void debugInfoReceivesATestGroupMmsResyncsAllMessagesAndSetsTheApiEndpoint() throws Exception {
        // Marks XMPP online now, so the sync without force below runs.
        LocalPreferences.Instance.setLastXmppOnlineDate(System.currentTimeMillis());
        PhoneHost.receiveSms(BOB, "hello", System.currentTimeMillis());
        PhoneHost.run(new Intent(app, TaskIntentService.class).setAction("sync_messages"));
        FragmentContainerActivity debug = ScreenHost.open(DebugInfoFragment.class, null);
        ScreenHost.tap(debug, "receive_test_group_mms");
        ScreenHost.await(() -> synced().contains("You have received a test group MMS."), "the test group MMS");

        // the database side is emptied, then the phone's messages are copied again
        ScreenHost.tap(debug, "resync_messages");
        // The resync counts as done only once "hello" is back and the test group MMS is gone.
        ScreenHost.await(() -> synced().contains("hello") && !synced().contains("test group MMS"), "the resync");
        assertEquals(BOB, PhoneHost.dbValue("conversations/desksms/alice/C" + Telephony.Threads.getOrCreateThreadId(app, BOB)
                + "/recipients/0/number"));

        // A second URL on the same test server, so it differs from the default endpoint.
        String endpoint = Host.server().getUrl() + "next/";
        ScreenHost.tap(debug, "api_endpoint");
        ScreenHost.answerInputDialog(endpoint);
        ScreenHost.awaitDialog("You will need to restart the app now");
        assertEquals(endpoint, AppDelegateBase.getInstance().getMDRSCommonsApiEndpoint());
        // only spaces restore the default, as an empty field does
        edit(debug, "api_endpoint", "   ");
        // The default is the app's own endpoint string resource.
        assertEquals(app.getString(R.string.mdrs_commons_api_endpoint), AppDelegateBase.getInstance().getMDRSCommonsApiEndpoint());
    }

    /** Fills the form and saves; returns once the screen has started the sync, which then runs. */
    private static void save(FragmentContainerActivity screen, String to, String body, String imageUrl) throws Exception {
        ((EditText) screen.findViewById(R.id.fromEditText)).setText(BOB);
        ((EditText) screen.findViewById(R.id.toEditText)).setText(to);
        ((EditText) screen.findViewById(R.id.bodyEditText)).setText(body);
        ((EditText) screen.findViewById(R.id.imageUrlEditText)).setText(imageUrl);
        EditText date = screen.findViewById(R.id.messageDateEditText);
        // A date one minute in the past; the screen is expected to refill this field after a save,
        // and that change is how the wait below knows the save went through.
        date.setText(String.valueOf(System.currentTimeMillis() - 60000));
        String saved = date.getText().toString();
        screen.findViewById(R.id.btnSave).performClick();
        ScreenHost.await(() -> !date.getText().toString().equals(saved), "the saved message");
        // Runs the sync that the save started, so the message is on the server when this returns.
        PhoneHost.runStartedServices();
    }

    @Test
    public void testMessagesAreSavedIntoThePhoneStoreOnlyByTheDefaultSmsAppAndSynced() throws Exception {
        FragmentContainerActivity screen = ScreenHost.open(TestSmsFragment.class, null);
        screen.findViewById(R.id.btnSave).performClick();
        // Saving is refused until the app is the default SMS app.
        ScreenHost.awaitDialog("Must be a default messaging app");

        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        // a date that isn't a number is reported, and the field gets a fresh date
        EditText date = screen.findViewById(R.id.messageDateEditText);
        // An empty date can't be parsed as a number.
        date.setText("");
        // ScreenHost's tap is used here because the error comes up as a dialog that awaitDialog
        // checks.
        ScreenHost.tap(screen, R.id.btnSave);
        ScreenHost.awaitDialog("NumberFormatException");
        ScreenHost.await(() -> date.getText().length() > 0, "a fresh date");
        // Runs any services the failed attempt started, so they don't mix with the next save's.
        PhoneHost.runStartedServices();
        save(screen, ME, "a test sms", "");
        // One recipient gives a plain SMS in BOB's own thread, the sender set on the form.
        assertEquals("a test sms", only("C" + Telephony.Threads.getOrCreateThreadId(app, BOB)).get("body"));
        save(screen, ME + "," + CAROL, "a test mms", Host.server().getUrl() + "static/logo.png");
        // Two recipients and an image URL give an MMS, stored in the thread of the sender and both
        // recipients.
        Map<?, ?> mms = only("C" + Telephony.Threads.getOrCreateThreadId(app, new HashSet<>(Arrays.asList(BOB, ME, CAROL))));
        assertEquals("a test mms", mms.get("body"));
        Map<?, ?> image = (Map<?, ?>) ((Map<?, ?>) mms.get("attachments")).values().iterator().next();
        assertNotNull(Host.server().getBlob((String) image.get("blobKey")));
    }
}
