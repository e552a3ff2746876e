package com.ixnenex.droidutils;

import android.app.IntentService;

import androidx.core.app.NotificationCompat;

/**
 * IntentService with a helper to run in the foreground behind an ongoing notification. Subclasses
 * remove it with stopForeground(true) when done.
 */
public abstract class IntentServiceBase extends IntentService {

    public IntentServiceBase(String name) {
        super(name);
    }

    /**
     * Goes foreground with an ongoing notification titled with the app's name.
     */
    protected void startForeground(int notificationId, int smallIconResId, String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NotificationUtils.getChannelId(this))
                .setSmallIcon(smallIconResId)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(text)
                .setOngoing(true);
        startForeground(notificationId, builder.build());
    }
}
