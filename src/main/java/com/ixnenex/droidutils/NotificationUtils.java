/*
 * Posts the app's single status notification and owns the channel that both this class and
 * IntentServiceBase post on. showNotification first asks getChannelId, which creates the channel
 * when needed, then attaches a launch intent and posts under a fixed id.
 */
package com.ixnenex.droidutils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public final class NotificationUtils {

    private static final String CHANNEL_ID = "mdrs_notifications";
    /**
     * Fixed id, so each new notification replaces the previous one instead of stacking.
     */
    private static final int NOTIFICATION_ID = 10010;

    private NotificationUtils() {
    }

    /**
     * Shows (or replaces) the app's status notification. Tapping it opens the app's launch
     * activity.
     */
    public static void showNotification(int smallIconResId, String title, String ticker, String text) {
        Context context = AppDelegateBase.getInstance();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getChannelId(context))
                .setSmallIcon(smallIconResId)
                .setContentTitle(title)
                .setTicker(ticker)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true);

        // Null when the package has no launcher activity; the notification is then shown without a
        // tap action.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent != null) {
            // FLAG_UPDATE_CURRENT refreshes the existing PendingIntent for request code 0;
            // FLAG_IMMUTABLE is added only from API 23, where it exists.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launchIntent, flags));
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * The channel every notification of the app is posted on; created on first use on API 26+.
     */
    static String getChannelId(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Checked first so the channel is built once; its visible name is the app's label.
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
        // Below API 26 no channel is created and the id is simply passed to the builder.
        return CHANNEL_ID;
    }
}
