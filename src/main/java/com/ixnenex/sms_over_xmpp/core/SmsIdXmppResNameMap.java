/*
 * Persists a map from a thread id and SMS id pair to an XMPP resource name in the Reservoir disk
 * cache. The static initializer sets up Reservoir with a 2048-byte size before any method runs,
 * and every key carries the class tag as a prefix.
 */
package com.ixnenex.sms_over_xmpp.core;

import android.content.Context;

import com.anupcowkur.reservoir.Reservoir;
import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.logging.Logger;

public final class SmsIdXmppResNameMap {

    private static final String TAG = "SmsIdXmppResNameMap";
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);

    private SmsIdXmppResNameMap() {
    }

    static {
        Context context = AppDelegateBase.getInstance().getApplicationContext();
        try {
            // A failure here surfaces as an error during class initialization, so no method of
            // this class can be used.
            Reservoir.init(context, 2048L); //in bytes
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void addMap(String threadId, String smsId, String xmppResId) {
        try {
            Reservoir.put(getKey(threadId, smsId), xmppResId);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String getXmppResourceName(String threadId, String smsId) {
        String xmppResName;
        try {
            xmppResName = Reservoir.get(getKey(threadId, smsId), String.class);
        } catch (NullPointerException ex) {
            xmppResName = null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return xmppResName;

    }

    public static void clear(){
        try {
            // Clears the whole Reservoir cache; failures are only logged, unlike addMap, which
            // rethrows.
            Reservoir.clear();
        } catch (Exception e) {
            logger.e(e);
        }
    }

    /**
     * For example, thread "5" and SMS "12" give the key "SmsIdXmppResNameMap_5_12".
     */
    private static String getKey(String threadId, String smsId){
        return TAG + "_" + threadId + "_" + smsId;
    }
}
