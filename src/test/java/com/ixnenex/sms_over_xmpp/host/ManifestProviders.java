package com.ixnenex.sms_over_xmpp.host;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;

/**
 * Host part of a process start: Android creates the content providers the manifest declares before
 * the Application's onCreate (libraries start themselves that way); Robolectric creates them only
 * when first queried.
 */
final class ManifestProviders {

    private ManifestProviders() {
    }

    @SuppressWarnings("unchecked")
    static void create(Application app) {
        try {
            ProviderInfo[] providers = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
            for (ProviderInfo info : providers == null ? new ProviderInfo[0] : providers) {
                Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(info.name)).create(info);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
