package com.ixnenex.sms_over_xmpp;

import android.app.Activity;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.google.firebase.auth.FirebaseAuth;
import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.sms_over_xmpp.receivers.ConnectivityReceiver;
import com.ixnenex.sms_over_xmpp.repositories.firebase.FirebaseClient;
import com.ixnenex.sms_over_xmpp.ui.SplashActivity;
import com.ixnenex.sms_over_xmpp.ui.WelcomeActivity;

/**
 * The app's Application: names the app on the commons backend and wires the database session.
 */
public class AppDelegate extends AppDelegateBase {

    @Override
    public void onCreate() {
        super.onCreate();

        // Loading FirebaseClient initialises Firebase, so it comes before FirebaseAuth.getInstance().
        // As the auth-state listener it detaches its listeners and re-authenticates in the
        // background when the database session is lost (e.g. after a process restart).
        FirebaseClient firebaseClient = FirebaseClient.Instance;
        FirebaseAuth.getInstance().addAuthStateListener(firebaseClient);

        // Since Android 7 (targetSdk 24+) a manifest receiver no longer hears connectivity changes,
        // so ConnectivityReceiver is registered here for the life of the process.
        registerReceiver(new ConnectivityReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected String getMdrsApplicationName() {
        return "desksms";
    }

    @Override
    protected String getDefaultMDRSCommonsApiEndpoint() {
        return getString(R.string.mdrs_commons_api_endpoint);
    }

    @Override
    public boolean isDebug() {
        return BuildConfig.DEBUG;
    }

    @Override
    public boolean crashlyticsEnabled() {
        return !BuildConfig.DEBUG;
    }

    @Override
    public Class<? extends Activity> getWelcomeActivityClass() {
        return WelcomeActivity.class;
    }

    /**
     * A signed-in user's setup starts from the app's own splash, which opens the account screen
     * and its setup gate.
     */
    @Override
    public Class<? extends Activity> getAppSetupActivity() {
        return SplashActivity.class;
    }
}
