/*
 * Provides a debug form that builds an `Sms` from typed fields and writes it through
 * `SyncProvider.createTestMMS`. It runs only while the app is the default messaging app. A tap
 * stops `SmsContentObserverService`, builds and stores the message on a worker thread, then forces
 * a message sync through `TaskIntentService`. Afterwards it resets the date field, so the next
 * test gets a new timestamp.
 */
package com.ixnenex.sms_over_xmpp.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.ImageHelper;
import com.ixnenex.droidutils.ServiceBase;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.phone.PhoneNumberUtils;
import com.ixnenex.droidutils.phone.Sms;
import com.ixnenex.droidutils.phone.SmsAttachment;
import com.ixnenex.droidutils.phone.SmsUtils;
import com.ixnenex.droidutils.ui.DialogUtils;
import com.ixnenex.droidutils.ui.FragmentBase;
import com.ixnenex.sms_over_xmpp.R;
import com.ixnenex.sms_over_xmpp.core.SyncProvider;
import com.ixnenex.sms_over_xmpp.services.SmsContentObserverService;
import com.ixnenex.sms_over_xmpp.services.TaskIntentService;

import java.util.List;

public class TestSmsFragment extends FragmentBase implements View.OnClickListener {

    private static final String TAG = TrialExpiredFragment.class.getSimpleName();
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);

    EditText mFromEditText;
    EditText mToEditText;
    Spinner mMessageTypeList;
    EditText mBodyEditText;
    EditText mMessageDateEditText;
    EditText mImageUrlEditText;
    Button mSaveButton;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.test_sms_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mFromEditText = findViewById(R.id.fromEditText);
        mToEditText = findViewById(R.id.toEditText);
        mBodyEditText = findViewById(R.id.bodyEditText);
        mMessageTypeList = findViewById(R.id.messageTypeListSpinner);
        mMessageDateEditText = findViewById(R.id.messageDateEditText);
        mImageUrlEditText = findViewById(R.id.imageUrlEditText);
        mSaveButton = findViewById(R.id.btnSave);

        mSaveButton.setOnClickListener(this);
    }

    /**
     * Prefills the date with the current epoch milliseconds and the recipient with the device's
     * own number.
     */
    @Override
    protected void updateUI() {
        super.updateUI();
        mMessageDateEditText.setText(String.valueOf(System.currentTimeMillis()));
        mToEditText.setText(PhoneNumberUtils.getCurrentPhoneNumber());
    }

    @Override
    public void onClick(View v) {

        // Writing to the SMS store requires the default messaging app role; without it the tap
        // only shows an error.
        if (!SmsUtils.isDefaultMessagingApp()) {
            DialogUtils.showErrorOnUIThread(getBaseActivity(), "Must be a default messaging app");
            return;
        }

        DialogUtils.showProgressDialogOnUIThread(getBaseActivity());

        // The content observer service is stopped before the test message is written.
        ServiceBase.builder().context(getBaseActivity()).serviceClass(SmsContentObserverService.class).stop();

        new Thread(new Runnable() {
            @Override
            public void run() {
                final Sms sms = new Sms();
                sms.setOriginatingAddress(mFromEditText.getText().toString());
                // "receive" (any case) makes an inbox message; every other spinner choice a sent one.
                sms.setType(mMessageTypeList.getSelectedItem().toString().equalsIgnoreCase("receive") ? Sms.SMS_TYPE_INBOX : Sms.SMS_TYPE_SENT);
                sms.setBody(mBodyEditText.getText().toString());
                sms.setRead(false);

                // The recipient field is read as comma-separated values, each added as a separate
                // recipient.
                final List<String> toList = StringUtils.FromCsv(mToEditText.getText().toString());

                for(String to: toList){
                    sms.getTo().add(to);
                }

                final String imageUrl = mImageUrlEditText.getText().toString();
                // The message becomes MMS when an image URL is given or there are several
                // recipients. For example, "a,b" yields two recipients and therefore MMS even
                // without an image.
                if (!StringUtils.isBlank(imageUrl) || toList.size() > 1)
                    sms.setMms(true);

                try {
                    {
                        // Parsed inside the try, so a date that isn't a number is shown as an error.
                        sms.setDate(Long.parseLong(mMessageDateEditText.getText().toString()));
                        if (!StringUtils.isBlank(imageUrl)) {
                            // Downloads the image synchronously on this worker thread. The
                            // attachment is always labelled "image/png", whatever format was
                            // fetched.
                            byte[] imageBytes = ImageHelper.downloadImageSync(imageUrl);
                            final SmsAttachment attachment = new SmsAttachment();
                            attachment.setContent(imageBytes);
                            attachment.setContentType("image/png");
                            sms.getAttachments().add(attachment);
                        }
                        // "Done!" is shown only if the date parsed, the download succeeded and the
                        // insert returned without throwing.
                        SyncProvider.createTestMMS(sms);
                        DialogUtils.showInfoMessageOnUIThread(getBaseActivity(), "Done!");
                    }
                } catch (Exception e) {
                    // Any failure shows the exception's `toString`, which gives its class and
                    // message.
                    DialogUtils.showErrorOnUIThread(getBaseActivity(), e.toString());
                } finally {
                    // Every path dismisses the progress dialog and requests a forced sync of
                    // messages.
                    DialogUtils.dismissProgressDialogOnUIThread(getBaseActivity());
                    Activity activity = getBaseActivity();
                    activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // `EXTRA_FORCE_SYNC_MESSAGES` = true asks
                                                            // `TaskIntentService` for a forced message sync. The
                                                            // date field is then reset to the current time for
                                                            // the next test.
                                                            ServiceBase.builder().context(getBaseActivity()).serviceClass(TaskIntentService.class).action(TaskIntentService.ACTION_SYNC_MESSAGES).extra(TaskIntentService.EXTRA_FORCE_SYNC_MESSAGES, true).start();
                                                            mMessageDateEditText.setText(String.valueOf(System.currentTimeMillis()));
                                                        }
                                                    }
                    );
                }
            }
        }).start();
    }
}
