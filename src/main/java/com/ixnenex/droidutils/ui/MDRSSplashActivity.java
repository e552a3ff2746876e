/*
 * Shows a splash screen until the app finishes initializing, then sends the user on to the right
 * screen. On start, if the Play services check passes, it subscribes to the default EventBus and
 * waits for an initialization event. On success it loads the logo. If the server reports a newer
 * production version, it forces an upgrade dialog. Otherwise it opens the welcome screen when no
 * user name is stored, or the setup screen when one is, and then finishes. On failure it shows an
 * error whose button ends the process. onStop undoes the subscription made in onStart, using
 * mRegistered to track it.
 */
package com.ixnenex.droidutils.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.ApplicationUtils;
import com.ixnenex.droidutils.R;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApplication;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.gcm.GCMUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MDRSSplashActivity extends AppCompatActivity {

    private ImageView appLogo;
    /**
     * True only between a successful register in onStart and the matching unregister in onStop, so
     * onStop never unregisters a subscriber that was not registered.
     */
    private boolean mRegistered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mdrs_splash_activity);

        appLogo = (ImageView) findViewById(R.id.appLogo);
        if(getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // When the check fails the activity does not subscribe, so this start never routes
        // anywhere; a cancelled resolution is handled in onActivityResult.
        if (GCMUtils.checkPlayServices(this)) {
            EventBus.getDefault().register(this);
            mRegistered = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(mRegistered) {
            EventBus.getDefault().unregister(this);
            mRegistered = false;
        }
    }

    /**
     * Because the event is sticky, an initialization result posted before this screen subscribed
     * is still delivered on register. Main-thread delivery is needed because the handler touches
     * views and starts activities.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final AppDelegateBase.MDRSAppInitializedEvent event) {
        if(event.isSuccess()) {
            MDRSApplication application = AppDelegateBase.getInstance().getMdrsApplication();

            ImageLoader.getInstance().displayImage(application.getLogo_url(), appLogo);

            // For example, latest 12 against installed 11 shows the dialog and neither navigates
            // nor finishes, so the user stays on the splash until OK is pressed. Equal versions
            // fall through to routing.
            if(application.getLatestProductionVersion() > ApplicationUtils.getVersionCode()) {
                displayUpgradeDialog();
            }else {
                // A blank stored user name means nobody has signed in yet, so the welcome flow is
                // shown; otherwise setup continues.
                if (StringUtils.isBlank(MDRSAuthPreferences.Instance.getUserName())) {
                    startActivity(new Intent(this, AppDelegateBase.getInstance().getWelcomeActivityClass()));
                }else {
                    startActivity(new Intent(this, AppDelegateBase.getInstance().getAppSetupActivity()));
                }
                // Finishing removes the splash from the back stack, so Back from the next screen
                // does not return here.
                finish();
            }
        }else {
            DialogUtils.showErrorOnUIThread(this, "Unable to perform your request.\nPlease make sure your device is connected to the internet. \n\nPlease contact us if you think you are receiving this message in error", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                    // After finishing, the whole process is terminated rather than only this
                    // activity being closed.
                    System.exit(0);
                }
            });

        }
    }

    private void displayUpgradeDialog() {
        //ask for upgrading the app
        Drawable icon = ContextCompat.getDrawable(this, android.R.drawable.ic_dialog_info);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setIcon(icon);
        builder.setMessage("There's a new version available on the Google Play Store. \n\nYou must upgrade to continue using the app. \n\n\nClick OK to upgrade the app.");
        // Because the dialog is not cancellable, Back or an outside tap cannot dismiss it; the
        // only way out is OK, which opens the store and closes the splash.
        builder.setCancelable(false);

        builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //perform upgrade
                ApplicationUtils.openPlayStore(MDRSSplashActivity.this);
                finish();
            }
        });
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled Play services resolution also closes the splash.
        if(requestCode == GCMUtils.PLAY_SERVICES_RESOLUTION_REQUEST && resultCode == Activity.RESULT_CANCELED) {
            finish();
        }
    }
}
