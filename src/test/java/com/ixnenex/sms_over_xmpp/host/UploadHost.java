package com.ixnenex.sms_over_xmpp.host;

import android.graphics.Bitmap;

import com.ixnenex.droidutils.auth.MDRSAuthPreferences;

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
}
