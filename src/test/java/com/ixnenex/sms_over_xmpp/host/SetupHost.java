package com.ixnenex.sms_over_xmpp.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import com.ixnenex.droidutils.ui.FragmentContainerActivity;
import com.ixnenex.sms_over_xmpp.ui.fragments.AccountFragment;
import com.ixnenex.sms_over_xmpp.ui.fragments.RequestPermissionsFragment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Host parts of the setup screens: the phone's battery-optimisation request (its settings app
 * handles the request; the exemption is given or not), the user's answers to the permissions the
 * app needs, and leaving a screen (opened under a controller) and coming back to it.
 */
public final class SetupHost {

    private SetupHost() {
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A phone with battery optimisation (its settings app takes the request); the app exempt from it or not. */
    public static void batteryOptimisation(boolean exempt) {
        Intent request = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                .setData(Uri.parse("package:" + app().getPackageName()));
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "com.android.settings.RequestIgnoreBatteryOptimizations";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(request, settings);
        shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app().getPackageName(), exempt);
    }

    /** The user has granted (or denied) every permission the setup asks for. */
    public static void requiredPermissions(boolean granted) {
        String[] permissions = RequestPermissionsFragment.REQUIRED_PERMISSIONS.toArray(new String[0]);
        if (granted) {
            shadowOf(app()).grantPermissions(permissions);
        } else {
            shadowOf(app()).denyPermissions(permissions);
        }
    }

    /** The user has denied these before: once (the system lets the app explain and ask again), or for good. */
    public static void deniedBefore(boolean forGood, String... permissions) {
        for (String permission : permissions) {
            shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(permission, !forGood);
        }
    }

    /** The account screen on a phone exempt from battery optimisation and with every permission granted, or with neither. */
    public static ActivityController<FragmentContainerActivity> openAccountScreen(boolean phoneSetUp) {
        batteryOptimisation(phoneSetUp);
        requiredPermissions(phoneSetUp);
        return ScreenHost.openUnderController(AccountFragment.class, null);
    }

    /** The user leaves the screen for another (a system prompt, the settings) and comes back. */
    public static void returnTo(ActivityController<?> screen) {
        screen.pause().stop().restart().start().resume();
        Host.idleMainLooper();
    }
}
