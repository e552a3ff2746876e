package com.ixnenex.sms_over_xmpp.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import org.robolectric.RuntimeEnvironment;

/**
 * Host part: on a phone the facebook-core AAR's FacebookInitProvider initialises the Facebook SDK with the app id of
 * the manifest's com.facebook.sdk.ApplicationId (the strings.xml placeholder); AAR manifests are not merged here, so
 * the host does it. The SDK's background work (app settings and gatekeepers from Facebook's servers) is dropped and its
 * events are never flushed, so nothing leaves the machine.
 */
public final class FacebookHost {

    private FacebookHost() {
    }

    public static void initialise() {
        // A phone grants the manifest's normal permissions at install; the SDK's web dialogs check INTERNET.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        FacebookSdk.setExecutor(task -> { });
        AppEventsLogger.setFlushBehavior(AppEventsLogger.FlushBehavior.EXPLICIT_ONLY);
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
    }
}
