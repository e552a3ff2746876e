package com.ixnenex.droidutils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ixnenex.droidutils.logging.Logger;

public final class ApplicationUtils {

    private static final String TAG = ApplicationUtils.class.getSimpleName();
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);

    private ApplicationUtils() {
    }

    public static String getPackageName() {
        return AppDelegateBase.getInstance().getPackageName();
    }

    /**
     * The installed version code, or -1 if it cannot be read.
     */
    public static int getVersionCode() {
        return SystemUtils.getAppVersion();
    }

    /**
     * Opens this app's Play Store page, in the Play Store app when installed, else in a browser.
     */
    public static void openPlayStore(Context context) {
        String packageName = getPackageName();
        try {
            context.startActivity(withTaskFlag(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName))));
        } catch (ActivityNotFoundException e) {
            openLink(context, "https://play.google.com/store/apps/details?id=" + packageName);
        }
    }

    public static void openLink(Context context, String url) {
        if (StringUtils.isBlank(url)) {
            logger.w("openLink called without a url");
            return;
        }
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens an e-mail composer addressed to "to" (may be blank) with the subject and body (may be
     * null) filled in.
     */
    public static void sendEmail(Context context, String to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (to == null ? "" : Uri.encode(to))));
        if (!StringUtils.isBlank(to))
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (body != null)
            intent.putExtra(Intent.EXTRA_TEXT, body);
        start(context, intent);
    }

    private static Intent withTaskFlag(Context context, Intent intent) {
        // Starting from a non-activity context needs a new task.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private static void start(Context context, Intent intent) {
        try {
            context.startActivity(withTaskFlag(context, intent));
        } catch (ActivityNotFoundException e) {
            logger.e(e);
        }
    }
}
