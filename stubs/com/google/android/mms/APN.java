// Stand-in for com.google.android.mms.APN of android-smsmms (its own copy lacks MMSProxyPort): the fields this project and the library's APNHelper use, written from those callers.
package com.google.android.mms;

/**
 * An MMS access point: MMSC address, proxy host and proxy port.
 */
public class APN {
    public String MMSCenterUrl;
    public String MMSProxy;
    /** The proxy port as text, as the library's APNHelper fills it. */
    public String MMSPort;
    public int MMSProxyPort;
}
