package com.ixnenex.droidutils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;

import androidx.legacy.content.WakefulBroadcastReceiver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's started (unbound) services, and the home of the builder that starts and stops
 * services with explicit intents.
 */
public abstract class ServiceBase extends Service {

    /**
     * Boolean extra: the start comes from a broadcast receiver, so the intent is started through
     * WakefulBroadcastReceiver and the service must call completeWakefulIntent when done.
     */
    private static final String EXTRA_WAKEFUL_BROADCAST_RECEIVER = "wakeful_broadcast_receiver";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static ServiceBuilder builder() {
        return new ServiceBuilder();
    }

    public static class ServiceBuilder {

        private Context context;
        private Class<?> serviceClass;
        private String action;
        private final Bundle extras = new Bundle();

        public ServiceBuilder context(Context context) {
            this.context = context;
            return this;
        }

        public ServiceBuilder serviceClass(Class<?> serviceClass) {
            this.serviceClass = serviceClass;
            return this;
        }

        public ServiceBuilder action(String action) {
            this.action = action;
            return this;
        }

        /**
         * Adds an extra typed by the value's runtime class. A List that is not Serializable is
         * copied into an ArrayList; null is stored as a null string.
         */
        public ServiceBuilder extra(String key, Object value) {
            if (value == null) {
                extras.putString(key, null);
            } else if (value instanceof Boolean) {
                extras.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                extras.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                extras.putLong(key, (Long) value);
            } else if (value instanceof String) {
                extras.putString(key, (String) value);
            } else if (value instanceof Bundle) {
                extras.putBundle(key, (Bundle) value);
            } else if (value instanceof Parcelable) {
                extras.putParcelable(key, (Parcelable) value);
            } else if (value instanceof List && !(value instanceof Serializable)) {
                extras.putSerializable(key, new ArrayList<>((List<?>) value));
            } else if (value instanceof Serializable) {
                extras.putSerializable(key, (Serializable) value);
            } else {
                throw new IllegalArgumentException("Unsupported extra type for " + key + ": " + value.getClass().getName());
            }
            return this;
        }

        /**
         * Passes a WakeLockManager lock id; the service releases that lock when it is done.
         */
        public ServiceBuilder wakelockId(String wakelockId) {
            extras.putString(WakeLockManager.EXTRA_WAKELOCK_ID, wakelockId);
            return this;
        }

        private Intent buildIntent() {
            Intent intent = new Intent(context, serviceClass);
            if (action != null)
                intent.setAction(action);
            intent.putExtras(extras);
            return intent;
        }

        public void start() {
            Intent intent = buildIntent();
            if (extras.getBoolean(EXTRA_WAKEFUL_BROADCAST_RECEIVER, false))
                WakefulBroadcastReceiver.startWakefulService(context, intent);
            else
                context.startService(intent);
        }

        public void stop() {
            context.stopService(buildIntent());
        }
    }
}
