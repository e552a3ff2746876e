package com.ixnenex.sms_over_xmpp.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixnenex.droidutils.AppDelegateBase;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * App-local settings in a private SharedPreferences file named after this class. Every setter uses
 * commit(), which writes synchronously and blocks the calling thread.
 */
public final class LocalPreferences {

    /**
     * Created when the class loads, so AppDelegateBase.getInstance() must already be usable the
     * first time this class is touched.
     */
    public static final LocalPreferences Instance                                         = new LocalPreferences();

    private static final String          KEY_PREF_NAME                                    = "LocalPreferences";
    private static final String          KEY_LAST_XMPP_ONLINE_DATE                        = "last_xmpp_online_date";
    private static final String          KEY_SERVER_CLIENT_APP_VERSION                    = "server_client_app_version";
    private static final String          KEY_SERVER_PUSH_REGISTRATION_ID                  = "server_push_registration_id";
    private static final String          KEY_INITIAL_SYNC_COMPLETE                        = "initial_sync_complete";
    private static final String          KEY_SYNCED_CONTACT_IDS                           = "synced_contact_ids";
    private static final String          KEY_CURRENT_PHONE_NUMBER                         = "current_phone_number";
    private static final String          KEY_SYNC_MESSAGES_SENT_VIA_ANDROID               = "sync_messages_sent_via_android";
    private static final String          KEY_IGNORE_DOZE_MODE_WARNINGS                    = "ignore_doze_mode_warnings";

    private                SharedPreferences sharedPreferences                            = null;

    private LocalPreferences() {
        sharedPreferences                      = AppDelegateBase.getInstance().getSharedPreferences(KEY_PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns 0 when the XMPP side has never been seen online.
     */
    public long getLastXmppOnlineDate() {
        return sharedPreferences.getLong(KEY_LAST_XMPP_ONLINE_DATE, 0);
    }

    public void setLastXmppOnlineDate(long value) {
        sharedPreferences.edit().putLong(KEY_LAST_XMPP_ONLINE_DATE, value).commit();
    }

    /**
     * The app version last reported to the server; -1 when none has been reported yet.
     */
    public int getServerClientAppVersion() {
        return sharedPreferences.getInt(KEY_SERVER_CLIENT_APP_VERSION, -1);
    }

    public void setServerClientAppVersion(int value) {
        sharedPreferences.edit().putInt(KEY_SERVER_CLIENT_APP_VERSION, value).commit();
    }

    public String getServerPushRegistrationId() {
        return sharedPreferences.getString(KEY_SERVER_PUSH_REGISTRATION_ID, null);
    }

    /**
     * A null value removes the stored id.
     */
    public void setServerPushRegistrationID(String value) {
        sharedPreferences.edit().putString(KEY_SERVER_PUSH_REGISTRATION_ID, value).commit();
    }

    public boolean initialSyncComplete() {
        return sharedPreferences.getBoolean(KEY_INITIAL_SYNC_COMPLETE, false);
    }

    public void setInitialSyncComplete(boolean value) {
        sharedPreferences.edit().putBoolean(KEY_INITIAL_SYNC_COMPLETE, value).commit();
    }

    /**
     * Never null. Returns a copy, so callers may change it without touching the stored set.
     */
    public Set<String> getSyncedContactIds() {
        return new HashSet<>(sharedPreferences.getStringSet(KEY_SYNCED_CONTACT_IDS, Collections.<String>emptySet()));
    }

    public void setSyncedContactIds(Set<String> value) {
        sharedPreferences.edit().putStringSet(KEY_SYNCED_CONTACT_IDS, value).commit();
    }

    public void setCurrentPhoneNumber(String value) {
        sharedPreferences.edit().putString(KEY_CURRENT_PHONE_NUMBER, value).commit();
    }

    /**
     * Defaults to true: the message sync uploads sent messages as well.
     */
    public boolean syncMessagesSentViaAndroid() {
        return sharedPreferences.getBoolean(KEY_SYNC_MESSAGES_SENT_VIA_ANDROID, true);
    }

    public void setSyncMessagesSentViaAndroid(boolean value) {
        sharedPreferences.edit().putBoolean(KEY_SYNC_MESSAGES_SENT_VIA_ANDROID, value).commit();
    }

    public boolean ignoreDozeModeWarnings() {
        return sharedPreferences.getBoolean(KEY_IGNORE_DOZE_MODE_WARNINGS, false);
    }

    public void setIgnoreDozeModeWarnings(boolean value) {
        sharedPreferences.edit().putBoolean(KEY_IGNORE_DOZE_MODE_WARNINGS, value).commit();
    }

    /**
     * Removes every key in this file.
     */
    public void clear() {
        sharedPreferences.edit().clear().commit();
    }
}
