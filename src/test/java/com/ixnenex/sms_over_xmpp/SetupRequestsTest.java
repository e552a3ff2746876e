/*
 * Checks the two setup request screens. The doze-mode screen sends the user to the system's
 * ignore-battery-optimisation request and closes only once the exemption holds. On the permission
 * screen, Allow explains and then requests the required permissions, or opens app settings once
 * one is denied for good. Each screen runs under an ActivityController so the tests can return to
 * it and resume it. answer feeds the permission result back through the activity-result path, so
 * the screen reacts as it would after the real system dialog.
 */
package com.ixnenex.sms_over_xmpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.ixnenex.droidutils.ui.FragmentContainerActivity;
import com.ixnenex.droidutils.ui.fragments.DozeModeWhitelistRequestFragment;
import com.ixnenex.sms_over_xmpp.host.Host;
import com.ixnenex.sms_over_xmpp.host.ScreenHost;
import com.ixnenex.sms_over_xmpp.host.SetupHost;
import com.ixnenex.sms_over_xmpp.ui.fragments.RequestPermissionsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

/** J11 the battery-optimisation request, J12 the permission request and how its screen closes. */
@RunWith(RobolectricTestRunner.class)
public class SetupRequestsTest {

    /**
     * Converted once to an array so each request can be compared element by element, in the list's
     * order.
     */
    private static final String[] REQUIRED = RequestPermissionsFragment.REQUIRED_PERMISSIONS.toArray(new String[0]);

    @Before
    public void started() {
        Host.awaitAppInitialized();
    }

    /** The user denied each permission once before, so Allow explains (OK) and asks again. */
    private static ShadowActivity.PermissionsRequest allow(ActivityController<FragmentContainerActivity> screen) {
        // After an earlier denial, Allow shows a rationale dialog first; its positive button leads
        // to the real request, which the shadow records as the last requested permission.
        ScreenHost.tap(screen.get(), R.id.allow);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idleMainLooper();
        return shadowOf(screen.get()).getLastRequestedPermission();
    }

    private static ActivityController<FragmentContainerActivity> permissionScreenAfterOneDenial() {
        // None of the permissions is granted, and each required one counts as denied before but
        // not for good, which is what makes Allow show the rationale.
        SetupHost.requiredPermissions(false);
        SetupHost.deniedBefore(false, REQUIRED);
        return ScreenHost.openUnderController(RequestPermissionsFragment.class, null);
    }

    /** The system's permission dialog answers, as Android hands its result back (before the screen resumes). */
    private static void answer(ActivityController<FragmentContainerActivity> screen, ShadowActivity.PermissionsRequest request, int result) {
        // Every requested permission gets the same result; for example, a request for two
        // permissions answered with DENIED gives two DENIED entries.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        // The request-permissions key and these two extras are how the permission results come
        // back through the activity-result path; idling afterwards lets the screen handle them
        // before any check.
        shadowOf(screen.get()).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        Host.idleMainLooper();
    }

    @Test
    public void theDozeScreenAsksForTheExemptionAndClosesOnceItIsGiven() {
        SetupHost.batteryOptimisation(false);
        ActivityController<FragmentContainerActivity> doze = ScreenHost.openUnderController(DozeModeWhitelistRequestFragment.class, null);
        doze.get().findViewById(R.id.request_dozemode_whitelist_button).performClick();
        Intent request = shadowOf(doze.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:com.ixnenex.sms_over_xmpp", request.getDataString());
        // Returning while optimisation is still on must leave the screen open; the same return
        // after the exemption is given must finish it.
        SetupHost.returnTo(doze);
        assertFalse(doze.get().isFinishing());

        SetupHost.batteryOptimisation(true);
        SetupHost.returnTo(doze);
        assertTrue(doze.get().isFinishing());
    }

    @Test
    public void allowAsksForThePermissionsOrOpensTheAppSettingsWhenOneIsDeniedForGood() {
        ActivityController<FragmentContainerActivity> screen = permissionScreenAfterOneDenial();
        assertArrayEquals(REQUIRED, allow(screen).requestedPermissions);

        // Marking READ_SMS as denied for good changes Allow from asking again to starting the
        // EasyPermissions app-settings dialog holder.
        SetupHost.deniedBefore(true, Manifest.permission.READ_SMS);
        ScreenHost.tap(screen.get(), R.id.allow);
        assertEquals(AppSettingsDialogHolderActivity.class.getName(),
                shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void thePermissionScreenStaysOnDenialAndClosesOnGrant() {
        ActivityController<FragmentContainerActivity> screen = permissionScreenAfterOneDenial();
        // A denial leaves the screen open so the user can try again.
        answer(screen, allow(screen), PackageManager.PERMISSION_DENIED);
        assertFalse(screen.get().isFinishing());

        ShadowActivity.PermissionsRequest request = allow(screen);
        // The grant is set before the answer arrives, so the screen finds the permissions held
        // when it handles the result.
        SetupHost.requiredPermissions(true);
        answer(screen, request, PackageManager.PERMISSION_GRANTED);
        assertTrue(screen.get().isFinishing());
    }
}
