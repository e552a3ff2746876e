package com.ixnenex.droidutils.gcm;

import android.app.Activity;
import android.app.Dialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.logging.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class GCMUtils {
    private final static String TAG = "GCMUtils";
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(GCMUtils.TAG);

    private static final ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Request code passed to the error dialog; the activity receives it in onActivityResult after
     * the user acts.
     */
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 900;

    /**
     * Checks whether Google Play services are available and shows a
     * non-cancelable resolution dialog when the user can fix the problem.
     *
     * @param activity the Activity
     * @return true if Google Play services are available
     */
    public static boolean checkPlayServices(Activity activity) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                Dialog d = apiAvailability.getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST);
                // The dialog cannot be dismissed by back or outside touch, so the user must go
                // through the resolution.
                d.setCancelable(false);
                d.setCanceledOnTouchOutside(false);
                d.show();
            }
            // Returns false even while the dialog is showing, so callers must check again once the
            // user returns. Unresolvable errors show no dialog.
            return false;
        }
        return true;
    }
}
