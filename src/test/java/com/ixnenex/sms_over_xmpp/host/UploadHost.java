package com.ixnenex.sms_over_xmpp.host;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;

import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.ui.FragmentContainerActivity;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;

/** Pictures, temp files and failing uploads for the contact, picture and upload jobs. */
public final class UploadHost {

    private static String savedAuthToken;

    private UploadHost() {
    }

    /** A small PNG, as a contact photo or MMS image. */
    public static byte[] png() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /** The upload job's temp file for a blob key, in the app's files dir. */
    public static File tempFile(String blobKey) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "temp_" + blobKey.replace("/", ""));
    }

    /** Uploads fail from now on: the stored auth token is lost (the user stays signed in). */
    public static void failUploads() {
        savedAuthToken = MDRSAuthPreferences.Instance.getAuthToken();
        MDRSAuthPreferences.Instance.setAuthToken(null);
    }

    public static void restoreUploads() {
        MDRSAuthPreferences.Instance.setAuthToken(savedAuthToken);
    }

    /** The next start of one of the app's own services (starts of other packages' services skipped). */
    public static Intent awaitAppService() {
        Intent intent;
        do {
            intent = PhoneHost.awaitStartedService(1000);
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    /** Taps a button of the screen, or a row of its list (by position), as a person would. */
    public static void tap(FragmentContainerActivity screen, int id) {
        screen.findViewById(id).performClick();
        Host.idleMainLooper();
    }

    public static void tapRow(FragmentContainerActivity screen, int listId, int position) {
        ListView list = (ListView) screen.findViewById(listId);
        View row = list.getAdapter().getView(position, null, list);
        row.performClick();
        Host.idleMainLooper();
    }
}
