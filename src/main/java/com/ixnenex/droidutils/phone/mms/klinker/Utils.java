package com.ixnenex.droidutils.phone.mms.klinker;

import android.content.Context;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.ixnenex.droidutils.StringUtils;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Helpers for sending MMS.
 */
public class Utils {

    private Utils() {
    }

    /**
     * Checks that the host the MMS request goes to (the proxy when one is set, else the MMSC) is
     * named and can be resolved. Throws IOException when the URL has no host or the name does not
     * resolve.
     */
    public static void ensureRouteToHost(Context context, String url, String proxy) throws IOException {
        String host = StringUtils.isBlank(proxy) ? (StringUtils.isBlank(url) ? null : Uri.parse(url.trim()).getHost()) : proxy.trim();
        if (StringUtils.isBlank(host)) {
            throw new IOException("Cannot establish route for " + url + ": no host");
        }
        InetAddress.getByName(host);
    }

    /**
     * The line number the device reports; null when unknown. Throws SecurityException without the
     * phone-state permission.
     */
    public static String getMyPhoneNumber(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getLine1Number();
    }
}
