/*
 * Shows the splash layout and waits for a sticky app-initialized event on EventBus, subscribing
 * only while the activity is started and only when the Play Services check passes. On success, a
 * server version newer than the installed one forces an upgrade dialog. Otherwise the app routes
 * to the welcome slider when no user name is stored, or to the account screen, and the splash
 * finishes. On failure an error dialog is shown, and its button ends the process. Cancelling the
 * Play Services resolution dialog also closes the splash.
 */
package com.ixnenex.sms_over_xmpp.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.ApplicationUtils;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.analytics.AnalyticsProvider;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.gcm.GCMUtils;
import com.ixnenex.droidutils.ui.ActivityBase;
import com.ixnenex.droidutils.ui.DialogUtils;
import com.ixnenex.droidutils.ui.FragmentContainerActivity;
import com.ixnenex.sms_over_xmpp.R;
import com.ixnenex.sms_over_xmpp.ui.fragments.AccountFragment;
import com.ixnenex.sms_over_xmpp.ui.fragments.WelcomeSliderFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Splash activity class for the app.
 */
public class SplashActivity extends ActivityBase {

    /**
     * Analytics provider fetched once, when the class loads, and shared by every instance.
     */
    private static final AnalyticsProvider mAnalyticsProvider = AppDelegateBase.getInstance()
            .getAnalyticsProvider();

    private ImageView appLogo;

    /**
     * Records whether onStart registered with EventBus, so that onStop unregisters only what was
     * registered.
     */
    private boolean mRegistered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash_activity);

        appLogo = (ImageView) findViewById(R.id.appLogo);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration depends on the Play Services check; without it the init event is never
        // handled here, so the splash does not route on its own.
        if (GCMUtils.checkPlayServices(this)) {
            EventBus.getDefault().register(this);
            mRegistered = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if( mRegistered) {
            EventBus.getDefault().unregister(this);
            mRegistered = false;
        }
    }

    /**
     * Sticky delivery hands over an event that was posted before registration, and MAIN mode runs
     * this handler on the UI thread, which the dialogs and activity starts need.
     */
    @SuppressWarnings("unused")
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AppDelegateBase.MDRSAppInitializedEvent event) {
        if (event.isSuccess()) {
            // Compares the server's latest production version code with the installed one; for
            // example, 42 against 40 shows the upgrade dialog, and the return skips routing and
            // finish.
            if (AppDelegateBase.getInstance().getMdrsApplication().getLatestProductionVersion() >ApplicationUtils.getVersionCode()){
                mAnalyticsProvider.recordAction("prompted_force_upgrade");

                displayUpgradeDialog();
                return;
            }

            // A blank stored user name routes to the welcome slider; any other value goes straight
            // to the account screen.
            if (StringUtils.isBlank(MDRSAuthPreferences.Instance.getUserName())) {
                FragmentContainerActivity.startWithFragment(this,
                        WelcomeSliderFragment.class, false, false, null, 0);
            } else {
                FragmentContainerActivity.startWithFragment(this,
                        AccountFragment.class);
            }
            // The splash finishes after routing so that Back does not return to it.
            finish();
        } else {
            DialogUtils.showErrorOnUIThread(
                SplashActivity.this,
                "Unable to perform your request.\n"
                + "Please make sure your device is connected to the internet. "
                    + "\n\nPlease contact us if you think you are receiving this message in error",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                            int which) {
                        finish();
                        // The process is terminated after the activity finishes, so the app is not
                        // left running without initialization.
                        System.exit(0);
                    }
                });
        }
    }

    private void displayUpgradeDialog() {
        Drawable d = ContextCompat.getDrawable(this, android.R.drawable.ic_dialog_info);
        AlertDialog.Builder builder = new AlertDialog.Builder(
                this);
        builder.setIcon(d);
        builder.setMessage("There's a new version available on the Google Play Store. \n\n" +
                "You must upgrade to continue using the app. \n\n\n" +
                "Click OK to upgrade the app.");
        // Not cancelable, so only OK dismisses the dialog; OK opens the Play Store and finishes
        // the splash.
        builder.setCancelable(false);
        builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ApplicationUtils.openPlayStore(SplashActivity.this);
                finish();
            }
        });
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Play services resolution dialog was cancelled
        if (requestCode == GCMUtils.PLAY_SERVICES_RESOLUTION_REQUEST
                && resultCode == RESULT_CANCELED) {
            finish();
        }
    }

}
