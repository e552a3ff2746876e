/*
 * Keeps a push registration token and a sent-to-server flag in a private SharedPreferences file
 * named after the class. Access goes through one shared instance, whose preferences handle is
 * opened when the class loads, so AppDelegateBase must be initialised first.
 */
package com.ixnenex.droidutils.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixnenex.droidutils.AppDelegateBase;

public final class GCMLocalPreferences {
    private final static String TAG = GCMLocalPreferences.class.getSimpleName();
    private final static String KEY_SHARED_PREF_NAME = TAG;

    private static final String KEY_GCM_REGISTRATION_TOKEN = "gcm_registration_token";
    private static final String KEY_SERVER_PUSH_REGISTRATION_ID = "gcm_server_push_registration_id";
    private static final String KEY_SENT_2_SERVER = "sent_2_server";

    private static final GCMLocalPreferences instance = new GCMLocalPreferences();
    private static final SharedPreferences preferences = AppDelegateBase.getInstance().getSharedPreferences(GCMLocalPreferences.KEY_SHARED_PREF_NAME, Context.MODE_PRIVATE);

    public static GCMLocalPreferences getInstance() { return instance; }

    private GCMLocalPreferences(){}

    public void setSent2Server(boolean value) {
        // commit writes to disk synchronously before it returns, so a call on the main thread
        // blocks until the write is done.
        preferences.edit().putBoolean(KEY_SENT_2_SERVER, value).commit();
    }

    public boolean isSent2Server() {
        return preferences.getBoolean(KEY_SENT_2_SERVER, false);
    }

    public void setGCMRegistrationToken(String token) {
        preferences.edit().putString(KEY_GCM_REGISTRATION_TOKEN, token).commit();
    }

    public String getGCMRegistrationToken() {
        // Returns null until a token has been stored, and again after clear.
        return preferences.getString(KEY_GCM_REGISTRATION_TOKEN, null);
    }

    public void clear() {
        // Removes every key in this preferences file, including the flag, which then reads false.
        preferences.edit().clear().commit();
    }
}
