/*
 * Builds a list of debug actions and runs the one the user taps. One handler saves a fake received
 * group MMS through MessageRepository, another wipes stored conversation and message data and then
 * runs a full sync, and a third edits the stored API endpoint and then offers to exit the process.
 * The repository calls return objects whose get() blocks until the work is done, so each of the
 * first two actions runs on its own thread behind a progress dialog. Any exception is shown in an
 * error dialog.
 */
package com.ixnenex.sms_over_xmpp.ui.fragments;

import android.content.DialogInterface;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.phone.Sms;
import com.ixnenex.droidutils.ui.DialogUtils;
import com.ixnenex.droidutils.ui.fragments.SimpleListFragmentBase;
import com.ixnenex.droidutils.ui.model.SimpleListItem;
import com.ixnenex.sms_over_xmpp.core.SyncProvider;
import com.ixnenex.sms_over_xmpp.repositories.ConversationRepository;
import com.ixnenex.sms_over_xmpp.repositories.KeyMappingRepository;
import com.ixnenex.sms_over_xmpp.repositories.MessageRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class DebugInfoFragment extends SimpleListFragmentBase {
    /**
     * Unseeded, so test messages of different launches get different ids and thread ids.
     */
    private static final Random RANDOM = new Random();

    // Test group SMS settings
    private static final String TEST_SMS_FROM = "3100000001";
    private static final String TEST_SMS_FROM_NAME = "Group MMS Test Sender";
    private static final String TEST_TO_NUMBER = "3109900009";
    /**
     * The recipient list built from these holds the user's own number plus two others, three in
     * all.
     */
    private static final String TEST_USER_OWN_NUMBER = "3100000990";
    private static final String TEST_TO_NUMBER2 = "3101121111";

    @Override
    protected List<SimpleListItem> getSimpleListItems() {
        List<SimpleListItem> items = new ArrayList<>();

        items.add(new SimpleListItem(
            "receive_test_group_mms", 0, 0,
            "Receive Group MMS",
            "Syncs a message to XMPP as if there's a received group MMS"
        ));

        items.add(new SimpleListItem(
                "send_test_group_mms", 0, 0,
                "Send Group MMS",
                "Syncs a message to XMPP as if there's a sent group MMS"
        ));

        items.add(new SimpleListItem(
                "receive_test_image_mms", 0, 0,
                "Receive Image MMS",
                "Syncs a message to XMPP as if there's a received MMS with image attachment"
        ));

        items.add(new SimpleListItem(
                "send_test_image_mms", 0, 0,
                "Send Image MMS",
                "Syncs a message to XMPP as if there's a sent MMS with image attachment"
        ));

        items.add(new SimpleListItem(
            "resync_messages", 0, 0,
            "Resync All Messages",
            "Deletes existing messages/conversations and does a full resync."
        ));

        // Uses a different constructor whose last argument is the current endpoint; onItemClick
        // reads it back through getDescription to prefill the input dialog.
        items.add(new SimpleListItem(
                "api_endpoint", 0,
                "MDRS Commons API Endpoint",
                AppDelegateBase.getInstance().getMDRSCommonsApiEndpoint()
        ));

        return items;
    }

    @Override
    protected void onItemClick(String id, SimpleListItem item) {
        super.onItemClick(id, item);

        // Only these three ids act here; the send and image entries reach only the base handler.
        switch (id) {
            case "receive_test_group_mms":
                receiveTestGroupMms();
                break;
            case "resync_messages":
                resyncMessages();
                break;
            case "api_endpoint":
                DialogUtils.displayInputDialog(getActivity(), "MDRS Commons API Endpoint", item.getDescription(), new DialogUtils.InputDialogListener() {
                    @Override
                    public void onInput(String input) {
                        AppDelegateBase.getInstance().updateMDRSCommonsApiEndpoint(input);
                        refresh();

                        DialogUtils.showErrorOnUIThread(getActivity(), "You will need to restart the app now", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The new endpoint is already stored at this point; dismissing the
                                // dialog ends the whole process with System.exit(0).
                                System.exit(0);
                            }
                        });
                    }
                });

                break;
        }
    }

    /**
     * Fakes an incoming MMS: inbox type, already read, sent from TEST_SMS_FROM to the user and two
     * other numbers. Random ids mean each tap creates a new message in a new thread; a negative
     * long such as -42 simply becomes the string "-42".
     */
    private void receiveTestGroupMms() {
        final Sms sms = new Sms();
        sms.setMms(true);
        sms.setDate(System.currentTimeMillis());
        sms.setOriginatingAddress(TEST_SMS_FROM);
        sms.setOriginatingName(TEST_SMS_FROM_NAME);
        sms.getTo().add(TEST_USER_OWN_NUMBER);
        sms.getTo().add(TEST_TO_NUMBER);
        sms.getTo().add(TEST_TO_NUMBER2);
        sms.setId(String.valueOf(RANDOM.nextLong()));
        sms.setThreadId(String.valueOf(RANDOM.nextLong()));
        sms.setRead(true);
        sms.setType(Sms.SMS_TYPE_INBOX);
        sms.setSubject("Test Group Conversation");
        sms.setBody("You have received a test group MMS.");

        DialogUtils.showProgressDialogOnUIThread(getActivity(), "Please wait");

        // Read before the worker starts and captured by it.
        final String username = MDRSAuthPreferences.Instance.getUserName();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // get() blocks this worker until the save completes, so the dialog is
                    // dismissed only after success.
                    MessageRepository.Instance.saveMessage("desksms", username, sms).get();
                    DialogUtils.dismissProgressDialogOnUIThread(getActivity());
                } catch (Exception e) {
                    DialogUtils.showErrorOnUIThread(getActivity(), e.toString());
                }
            }
        }).start();
    }

    private void resyncMessages() {
        DialogUtils.showProgressDialogOnUIThread(getActivity(), "Please wait");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String jid = MDRSAuthPreferences.Instance.getUserName();
                    // Each delete is awaited before the next starts. The last sync date is reset
                    // and the key mappings cleared before performSync, so the sync that follows
                    // starts from emptied storage.
                    ConversationRepository.Instance.deleteConversations("desksms", jid).get();
                    MessageRepository.Instance.deleteConversationMessageMap("desksms", jid).get();
                    MessageRepository.Instance.deleteMessages("desksms", jid).get();
                    MessageRepository.Instance.deleteXmppResourceSyncInfo().get();
                    SyncProvider.resetLastSyncDate();
                    KeyMappingRepository.Instance.clearKeyMappings();
                    SyncProvider.performSync();
                    DialogUtils.dismissProgressDialogOnUIThread(getActivity());
                } catch (Exception e) {
                    // If any step throws, the later steps are skipped, so storage can be left
                    // partly cleared.
                    DialogUtils.showErrorOnUIThread(getActivity(), e.toString());
                }
            }
        }).start();
    }
}
