package com.ixnenex.droidutils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

public final class DeviceUtils {

    private static final String KEY_GENERATED_DEVICE_ID = "generated_device_id";

    private DeviceUtils() {
    }

    /**
     * The device's ANDROID_ID. Where the system has none, a random id is generated once and kept
     * in the app's preferences, so the value stays the same for this install.
     */
    public static String getDeviceId() {
        AppDelegateBase app = AppDelegateBase.getInstance();
        String deviceId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!StringUtils.isBlank(deviceId))
            return deviceId;

        SharedPreferences preferences = app.getSharedPreferences(DeviceUtils.class.getSimpleName(), Context.MODE_PRIVATE);
        deviceId = preferences.getString(KEY_GENERATED_DEVICE_ID, null);
        if (StringUtils.isBlank(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_GENERATED_DEVICE_ID, deviceId).commit();
        }
        return deviceId;
    }
}
