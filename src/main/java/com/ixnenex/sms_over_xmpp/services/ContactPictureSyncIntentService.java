/*
 * Handles each intent by putting the service in the foreground with a fixed notification id, sync
 * icon and text, then passing the list from the intent's "contacts" extra to
 * ContactsProvider.syncContactPictures; onDestroy later removes that notification.
 */
package com.ixnenex.sms_over_xmpp.services;

import android.content.Intent;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.IntentServiceBase;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.sms_over_xmpp.R;
import com.ixnenex.sms_over_xmpp.core.ContactsProvider;

import java.util.List;

public class ContactPictureSyncIntentService extends IntentServiceBase {
    public static final String EXTRA_CONTACTS = "contacts";
    private static final int ONGOING_NOTIFICATION_ID = 10020;
    private static final Logger logger=  AppDelegateBase.getInstance().getLogger(ContactPictureSyncIntentService.class.getSimpleName());
    public ContactPictureSyncIntentService() {
        super(ContactPictureSyncIntentService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        super.startForeground(ONGOING_NOTIFICATION_ID, R.drawable.sync_ic, "Uploading contact pictures, this will take a while...");
        // The extra is cast to a raw List, and if the sender put no "contacts" extra this is null
        // and is passed on as is.
        List contacts = (List)intent.getSerializableExtra(EXTRA_CONTACTS);
        ContactsProvider.syncContactPictures(contacts);
    }

    @Override
    public void onDestroy(){
        // stopForeground(true) below also removes the notification posted in onHandleIntent.
        super.onDestroy();
        // stop the foreground service
        stopForeground(true);
    }
}
