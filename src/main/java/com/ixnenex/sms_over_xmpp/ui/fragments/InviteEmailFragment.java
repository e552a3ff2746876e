/*
 * Lists the device's email contacts, all checked at first, and lets the user send an invitation to
 * the checked ones. A background runnable loads and sorts the contacts, then posts them to the UI
 * thread, where they go into the adapter. The checked flag on each AndroidContact is the selection
 * state: row taps, the row checkbox, the toggle button and getSelectedContacts all read or write
 * it. Inviting goes through a confirmation dialog and a name prompt. A worker thread then stores
 * the name in the current user's metadata through the commons API and uploads a comma-separated
 * file of names and emails through MDRSS3Utils.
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
import android.widget.ListView;
import android.widget.TextView;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.KeyboardUtils;
import com.ixnenex.droidutils.MapBuilder;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.analytics.AnalyticsProvider;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApiResponse;
import com.ixnenex.droidutils.api.mdrscommons.MDRSCommonsApi;
import com.ixnenex.droidutils.api.mdrscommons.User;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.aws.MDRSS3Utils;
import com.ixnenex.droidutils.contacts.AndroidContact;
import com.ixnenex.droidutils.contacts.ContactsUtil;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.ui.DialogUtils;
import com.ixnenex.droidutils.ui.FragmentBase;
import com.ixnenex.droidutils.ui.ViewUtils;
import com.ixnenex.sms_over_xmpp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

public class InviteEmailFragment extends FragmentBase implements View.OnClickListener {

    private static final String TAG = InviteEmailFragment.class.getSimpleName();
    /**
     * These static fields are read from AppDelegateBase when the class is first initialized, so
     * the delegate instance must already exist before this fragment class is touched.
     */
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);
    private static final MDRSCommonsApi mCommonsApi = AppDelegateBase.getInstance().getMdrsCommonsApi();
    private static final AnalyticsProvider mAnalytics = AppDelegateBase.getInstance().getAnalyticsProvider();

    private ListView mContactsListView;
    private Button mEmailButton;
    private Button mToggleContactsButton;
    /**
     * Holds the AndroidContact objects themselves, so checking a row changes the same objects that
     * getSelectedContacts later collects.
     */
    private Adapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is built before any view exists; onViewCreated attaches it to the list and
        // onContactsLoaded fills it.
        mAdapter = new Adapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.email_invite_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mContactsListView = findViewById(R.id.contactsListView);
        mEmailButton = findViewById(R.id.emailButton);
        mToggleContactsButton = findViewById(R.id.toggleSelectedContactsButton);
        mContactsListView.setAdapter(mAdapter);
        mEmailButton.setOnClickListener(this);
        mToggleContactsButton.setOnClickListener(this);
        // Contacts are read on a new thread, so the list starts empty and fills only when
        // onContactsLoaded runs.
        new Thread(mLoadContactsRunnable).start();
    }

    /**
     * Runs off the UI thread. It shows progress, reads the email contacts, marks each one checked
     * and gives blank names the address. It then sorts them, dismisses progress and posts the
     * result to the UI thread.
     */
    private Runnable mLoadContactsRunnable = new Runnable() {
        @Override
        public void run() {
            DialogUtils.showProgressDialogOnUIThread(getActivity());
            final List<AndroidContact> contacts = ContactsUtil.getEmailContacts();
            for (AndroidContact contact : contacts) {
                contact.setChecked(true);
                // The fallback also feeds the comparator below, which calls compareTo on the
                // display name. For example, a contact with a blank name is shown and sorted by
                // its email address.
                if (StringUtils.isBlank(contact.getEmailDisplayName())) {
                    contact.setEmailDisplayName(contact.getEmail());
                }
            }
            // String.compareTo is case-sensitive, so "Zoe" sorts before "adam", because uppercase
            // letters have lower char codes.
            Collections.sort(contacts, new Comparator<AndroidContact>() {
                @Override
                public int compare(AndroidContact left, AndroidContact right) {
                    return left.getEmailDisplayName().compareTo(right.getEmailDisplayName());
                }
            });

            DialogUtils.dismissProgressDialogOnUIThread(getActivity());
            // If the fragment was detached while loading, getActivity() returns null and the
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

    /**
     * Runs on the UI thread, where ArrayAdapter contents may be changed. The loaded list replaces
     * what the adapter held, since a recreated view loads the contacts again.
     */
    private void onContactsLoaded(List<AndroidContact> contacts) {
        mAdapter.clear();
        mAdapter.addAll(contacts);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * An empty selection shows an error and stops. Otherwise the confirm dialog, the name dialog
     * and the worker thread run in turn, each started from the previous step's callback.
     */
    private void inviteSelectedContacts() {
        final List<AndroidContact> contacts = getSelectedContacts();
        if (contacts.size() == 0) {
            DialogUtils.showErrorOnUIThread(getActivity(), "Please select at least 50 contacts.");
            return;
        }

        // With 3 checked contacts, this reads "Are you sure you want to email 3 contacts?".
        String text = String.format("Are you sure you want to email %s contacts?", contacts.size());

        DialogUtils.showConfirmationDialog(getActivity(), text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogUtils.displayInputDialog(getActivity(), "What's your name?",
                        new DialogUtils.InputDialogListener() {
                            @Override
                            public void onInput(final String input) {
                                // A blank name stops the flow before any network call or upload.
                                if (StringUtils.isBlank(input)) {
                                    DialogUtils.showErrorOnUIThread(getActivity(), "Please enter your name.");
                                    return;
                                }

                                DialogUtils.showProgressDialogOnUIThread(getActivity());
                                // Retrofit's execute() is synchronous, and Android forbids network
                                // calls on the main thread, so the upload runs on a new thread.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // uploadEmails throws on any failed step. The
                                            // analytics event and thank-you message are reached
                                            // only when it returns; otherwise the catch shows the
                                            // retry message.
                                            uploadEmails(input, contacts);

                                            // For example, 12 contacts and username u1 give "C:12
                                            // U:u1".
                                            String details = String.format("C:%s U:%s",
                                                    contacts.size(), MDRSAuthPreferences.Instance.getUserName());

                                            mAnalytics.recordAction(
                                                    "invite_via_email",
                                                    MapBuilder.newInstance()
                                                            .add("totalCount", contacts.size())
                                                            .add("name", input)
                                                            .add("details", details)
                                                            .build());
                                            DialogUtils.showInfoMessageOnUIThread(getActivity(),
                                                    "Thank you for inviting your friends!");
                                        } catch (Exception ex) {
                                            DialogUtils.showErrorOnUIThread(
                                                    getActivity(),
                                                    "We are having difficulty sending an email to your contacts. Please try again.");
                                        } finally {
                                            // Runs on success and failure alike, so the progress
                                            // dialog opened before the thread always closes.
                                            DialogUtils.dismissProgressDialogOnUIThread(getActivity());
                                            KeyboardUtils.hide(getActivity());
                                        }
                                    }
                                }).start();
                            }
                        });
            }
        });
    }

    /**
     * Builds the file body first. It then fetches the current user with the stored auth token,
     * sets the "fullname" metadata key to the entered name and saves the user. Only when both
     * calls succeed is the file uploaded. An unsuccessful response becomes an Exception carrying
     * the error body text, which is logged and thrown to the caller.
     */
    private void uploadEmails(String inputName, List<AndroidContact> contacts) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (AndroidContact c : contacts) {
            // remove comma's from name, since we save the file as a comma separated file
            sb.append(c.getEmailDisplayName().replace(",", " ") + "," + c.getEmail());
            // Every record ends with a newline, including the last, so the body ends in '\n'.
            sb.append('\n');
        }

        String authToken = MDRSAuthPreferences.Instance.getAuthToken();

        Response<MDRSApiResponse<User>> response = mCommonsApi.getSelfUser(authToken).execute();
        if (!response.isSuccess()) {
            Exception ex = new Exception(response.errorBody().string());
            logger.e(ex);
            throw ex;
        }

        User user = response.body().getResult();
        Map<String, Object> meta = user.getMetadata();
        // A user without metadata gets a new map attached, so the put below reaches the object
        // sent to updateUser.
        if (meta == null) {
            meta = new HashMap<String, Object>();
            user.setMetadata(meta);
        }

        // Replaces any earlier "fullname" value; other metadata keys are left as they were.
        meta.put("fullname", inputName);

        // Sends back the whole fetched user object with the changed metadata, and reuses the
        // response variable for the update result.
        response = mCommonsApi.updateUser(authToken, user).execute();
        if (!response.isSuccess()) {
            Exception ex = new Exception(response.errorBody().string());
            logger.e(ex);
            throw ex;
        }

        // The upload is the last step, so a failed fetch or profile update means no file is
        // uploaded.
        MDRSS3Utils.upload("invite_emails.txt", "text/plain", sb.toString(), false);
    }

    /**
     * Walks the adapter in its sorted order and returns a new list of the checked contacts, which
     * may be empty.
     */
    private List<AndroidContact> getSelectedContacts() {
        List<AndroidContact> contacts = new ArrayList<AndroidContact>();
        for (int i = 0; i < mAdapter.getCount(); ++i) {
            AndroidContact item = mAdapter.getItem(i);
            if (item.isChecked()) {
                contacts.add(item);
            }
        }
        return contacts;
    }

    /**
     * For example, with 5 contacts and 1 checked, all 5 become unchecked; with none checked, all 5
     * become checked.
     */
    private void toggleSelectedContacts() {
        // if there are any selected items, then we want to clear them.
        // otherwise, we want all of them to be checked
        boolean found = false;
        for (int i = 0; i < mAdapter.getCount(); ++i) {
            AndroidContact item = mAdapter.getItem(i);
            if (item.isChecked()) {
                found = true;
                break;
            }
        }

        // toggle
        for (int i = 0; i < mAdapter.getCount(); ++i) {
            AndroidContact item = mAdapter.getItem(i);
            if (found) {
                item.setChecked(false);
            } else {
                item.setChecked(true);
            }
        }
        // Redraws the rows so each checkbox matches its contact's new flag.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        // Views are matched by identity against the two buttons wired in onViewCreated; other
        // views do nothing.
        if (view == mEmailButton) {
            inviteSelectedContacts();
        } else if (view == mToggleContactsButton) {
            toggleSelectedContacts();
        }
    }

    @Override
    protected String getTitle() {
        return "Invite friends via Email";
    }

    /**
     * Passes 0 as the resource because getView inflates its own row layout and never uses the
     * default one.
     */
    private static class Adapter extends ArrayAdapter<AndroidContact> {

        public Adapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated and its ViewHolder stored in the tag; a recycled row gets its
            // holder back from the tag instead of searching for the views again.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.invite_email_item_layout, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final AndroidContact contact = getItem(position);
            // Both listeners are replaced on every bind, so a recycled row acts on the contact now
            // at this position, not on the one it showed before.
            holder.mRootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flips the flag and redraws, and the rebind then sets the checkbox from the
                    // new flag.
                    contact.toggle();
                    notifyDataSetChanged();
                }
            });

            holder.mContactCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    contact.setChecked(isChecked);
                }
            });


            // The listener is already pointing at this contact when this call fires it, so the
            // programmatic check writes the contact's own state back to itself rather than to the
            // row's previous contact.
            holder.mContactCheckbox.setChecked(contact.isChecked());
            holder.mContactName.setText(contact.getEmailDisplayName());
            holder.mContactEmail.setText(contact.getEmail());

            return convertView;
        }

        /**
         * Caches the row's checkbox and text views, which are found once at inflation.
         */
        private class ViewHolder {

            private View mRootView;
            private CheckBox mContactCheckbox;
            private TextView mContactName;
            private TextView mContactEmail;

            ViewHolder(View itemView) {
                mRootView = itemView;
                mContactCheckbox = ViewUtils.findViewById(itemView, R.id.contactCheckbox);
                mContactName = ViewUtils.findViewById(itemView, R.id.contactName);
                mContactEmail = ViewUtils.findViewById(itemView, R.id.contactEmail);
            }
        }
    }
}
