/*
 * Shows the device's phone-number contacts as a checkable list and starts two background services
 * with the checked ones. Once the view exists, a worker thread loads the contacts, checks those
 * whose ids are in the stored synced-id set, sorts them by name and hands them to the UI thread,
 * which refills the adapter. The checked flag lives on each AndroidContact object. Row taps,
 * checkbox changes and the toggle button all edit those same objects, which the save button later
 * scans. Saving with nothing checked only shows an error; otherwise both services get the same
 * list, and the activity closes when the user dismisses the info dialog.
 */
package com.ixnenex.sms_over_xmpp.ui.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.ServiceBase;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.contacts.AndroidContact;
import com.ixnenex.droidutils.contacts.ContactPhotoUtils;
import com.ixnenex.droidutils.contacts.ContactsUtil;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.ui.DialogUtils;
import com.ixnenex.droidutils.ui.FragmentBase;
import com.ixnenex.droidutils.ui.ViewUtils;
import com.ixnenex.sms_over_xmpp.R;
import com.ixnenex.sms_over_xmpp.core.LocalPreferences;
import com.ixnenex.sms_over_xmpp.services.ContactPictureSyncIntentService;
import com.ixnenex.sms_over_xmpp.services.TaskIntentService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContactSyncFragment extends FragmentBase implements View.OnClickListener {
    private static final String TAG = "ContactSyncFragment";
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);

    private Button mSaveButton;
    private Button mToggleContactsButton;
    private ListView mContactsListView;
    private Adapter mAdapter;

    /**
     * Runs on the worker thread started in onViewCreated. For that reason the progress dialog goes
     * through the helpers' UI-thread variants, and the adapter is only touched inside
     * runOnUiThread.
     */
    private Runnable mLoadContactsRunnable = new Runnable() {
        @Override
        public void run() {
            DialogUtils.showProgressDialogOnUIThread(getActivity());
            final List<AndroidContact> contacts = ContactsUtil.getPhoneNumberContacts();

            // Mark contacts as checked if they have been previously synced
            final Set<String> syncedContactIds = LocalPreferences.Instance.getSyncedContactIds();
            // Every contact gets an explicit state, so a contact missing from the stored set ends
            // up unchecked whatever its flag was before.
            for (final AndroidContact contact : contacts) {
                if (syncedContactIds.contains(contact.getId())) {
                    contact.setChecked(true);
                } else {
                    contact.setChecked(false);
                }
            }

            // Sort contacts by name
            Collections.sort(contacts, new Comparator<AndroidContact>() {
                @Override
                public int compare(AndroidContact a, AndroidContact b) {
                    // String.compareTo orders by character code, so case matters: "Banana" sorts
                    // before "apple" because 'B' (66) is below 'a' (97).
                    return a.getName().compareTo(b.getName());
                }
            });

            DialogUtils.dismissProgressDialogOnUIThread(getActivity());

            // If the fragment was detached while loading, there is no activity to post to and the
            // loaded list is dropped.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onContactsLoaded(contacts);
                    }
                });
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here rather than in onViewCreated, so the same adapter, and the contacts it
        // holds, is attached to each new list view.
        mAdapter = new Adapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contact_sync_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mContactsListView = findViewById(R.id.contactsListView);
        mSaveButton = findViewById(R.id.saveButton);
        mToggleContactsButton = findViewById(R.id.toggleSelectedContactsButton);

        mContactsListView.setAdapter(mAdapter);
        mSaveButton.setOnClickListener(this);
        mToggleContactsButton.setOnClickListener(this);

        // Started only after the list has its adapter, so the UI-thread callback fills an adapter
        // that is already on screen.
        Thread t = new Thread(mLoadContactsRunnable);
        t.start();
    }

    /**
     * Runs on the UI thread. The loaded list replaces what the adapter held, since a recreated
     * view loads the contacts again.
     */
    private void onContactsLoaded(List<AndroidContact> contacts) {
        mAdapter.clear();
        mAdapter.addAll(contacts);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Collects the checked contacts in adapter order. The id set is used only to count them, so
     * two entries sharing an id count once.
     */
    private void syncContacts() {
        List<AndroidContact> contacts = new ArrayList<>();
        Set<String> checkedContactIds = new HashSet<>();

        for (int i = 0; i < mAdapter.getCount(); i++) {
            AndroidContact contact = mAdapter.getItem(i);
            if (contact.isChecked()) {
                checkedContactIds.add(contact.getId());
                contacts.add(contact);
            }
        }

        // With nothing checked, no service is started and the screen stays open.
        if (checkedContactIds.size() == 0) {
            DialogUtils.showErrorOnUIThread(getActivity(), "Please select at least 1 contact.");
            return;
        }

        // Start uploading all contact pictures
        ServiceBase.builder()
            .context(AppDelegateBase.getInstance().getApplicationContext())
            .serviceClass(TaskIntentService.class)
            .action(TaskIntentService.ACTION_SYNC_CONTACTS)
            .extra(TaskIntentService.EXTRA_CONTACTS, contacts)
            .start();

        // Start syncing all contact pictures
        ServiceBase.builder()
            .context(AppDelegateBase.getInstance().getApplicationContext())
            .serviceClass(ContactPictureSyncIntentService.class)
            .extra(ContactPictureSyncIntentService.EXTRA_CONTACTS, contacts)
            .start();

        // Inform user
        String msg = String.format("%s will now start syncing your contacts.", getActivity().getString(R.string.app_name));

        // Both services have already been started here; the dialog's button only closes the host
        // activity.
        DialogUtils.showInfoMessageOnUIThread(getActivity(), msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().finish();
            }
        });
    }

    /**
     * Acts as clear-all when any contact is checked and as select-all otherwise. With 3 contacts
     * of which 1 is checked, the first loop stops at that one and the second unchecks all 3;
     * pressing again checks all 3.
     */
    private void toggleSelectedContacts() {
        boolean partiallyChecked = false;

        // Check if we have at least 1 checked contact
        for (int i = 0; i < mAdapter.getCount(); i++) {
            if (mAdapter.getItem(i).isChecked()) {
                partiallyChecked = true;
                break;
            }
        }

        // Check/uncheck all contacts
        for (int i = 0; i < mAdapter.getCount(); i++) {
            AndroidContact contact = mAdapter.getItem(i);
            if (partiallyChecked) {
                contact.setChecked(false);
            } else {
                contact.setChecked(true);
            }
        }

        // Redraws the rows so every checkbox shows its contact's new flag.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * One handler serves both buttons, told apart by object identity.
     */
    @Override
    public void onClick(View v) {
        if (v == mSaveButton) {
            syncContacts();
        } else if (v == mToggleContactsButton) {
            toggleSelectedContacts();
        }
    }

    @Override
    protected String getTitle() {
        return "Contact Sync";
    }

    /**
     * Resource id 0 is passed because getView inflates every row itself.
     */
    private static class Adapter extends ArrayAdapter<AndroidContact> {
        public Adapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled. The holder stored as the view's tag avoids repeating the child
            // view lookups for reused rows.
            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.contact_item_layout, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final AndroidContact contact = getItem(position);
            // Listeners are rebound on every call so a recycled row acts on the contact now at
            // this position, not the one it showed before. A tap on the row flips the flag and
            // redraws, which updates the checkbox.
            holder.mRootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    contact.toggle();
                    notifyDataSetChanged();
                }
            });

            // This listener is replaced before setChecked below. In the other order, setChecked on
            // a recycled row would fire the previous listener and overwrite the previous contact's
            // flag; with the new listener in place it only writes back the same value.
            holder.mContactCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    contact.setChecked(isChecked);
                }
            });

            holder.mContactCheckbox.setChecked(contact.isChecked());
            holder.mContactName.setText(contact.getName());
            // Number first, label in brackets: number "5550100" with label "Home" shows as
            // "5550100 (Home)".
            holder.mContactNumber.setText(String.format("%s (%s)", contact.getPhoneNumber(), contact.getPhoneNumberLabel()));

            // Each branch first clears the other image source, so a recycled row never keeps the
            // previous contact's picture or placeholder.
            if (!StringUtils.isBlank(contact.getPictureThumbnailUri())) {
                holder.mContactPicture.setImageResource(0);
                holder.mContactPicture.setImageBitmap(ContactPhotoUtils.getContactPhoto(contact.getPictureThumbnailUri()));
            } else {
                holder.mContactPicture.setImageBitmap(null);
                holder.mContactPicture.setImageResource(R.drawable.unknown_user);
            }

            return convertView;
        }

        /**
         * Holds the row's child views, looked up once per inflated row.
         */
        private class ViewHolder {
            private View mRootView;
            private CheckBox mContactCheckbox;
            private ImageView mContactPicture;
            private TextView mContactName;
            private TextView mContactNumber;

            ViewHolder(View rootView) {
                mRootView = rootView;
                mContactCheckbox = ViewUtils.findViewById(rootView, R.id.contactCheckbox);
                mContactPicture = ViewUtils.findViewById(rootView, R.id.contactPicture);
                mContactName = ViewUtils.findViewById(rootView, R.id.contactName);
                mContactNumber = ViewUtils.findViewById(rootView, R.id.contactNumber);
            }
        }
    }
}
