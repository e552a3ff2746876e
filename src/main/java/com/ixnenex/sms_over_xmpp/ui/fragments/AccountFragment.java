/*
 * Main screen after sign-in: it shows the account email and links to settings, setup instructions
 * and billing. It also shows the task service's current action and an indicator while the XMPP
 * account has not yet connected. On each resume, it first sends the user to the Doze whitelist
 * screen and then to the permission request screen if needed; only when both pass does the
 * first-run sync run. That sync starts contact sync, contact picture sync, the SMS observer and
 * message sync, and records that it has run. Listeners are registered in onStart and removed in
 * onStop. The Pro upgrade link is shown only after a background lookup of the user's record finds
 * no payments.
 */
package com.ixnenex.sms_over_xmpp.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.ServiceBase;
import com.ixnenex.droidutils.SystemUtils;
import com.ixnenex.droidutils.analytics.AnalyticsProvider;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApiResponse;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApplication;
import com.ixnenex.droidutils.api.mdrscommons.MDRSCommonsApi;
import com.ixnenex.droidutils.api.mdrscommons.User;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.ui.FragmentBase;
import com.ixnenex.droidutils.ui.FragmentContainerActivity;
import com.ixnenex.droidutils.ui.MDRSTextView;
import com.ixnenex.droidutils.ui.fragments.DozeModeWhitelistRequestFragment;
import com.ixnenex.droidutils.ui.fragments.MDRSCommonsApiBillingFragment;
import com.ixnenex.sms_over_xmpp.R;
import com.ixnenex.sms_over_xmpp.core.LocalPreferences;
import com.ixnenex.sms_over_xmpp.models.XmppUserInfo;
import com.ixnenex.sms_over_xmpp.repositories.UserInfoListener;
import com.ixnenex.sms_over_xmpp.repositories.XmppUserInfoRepository;
import com.ixnenex.sms_over_xmpp.services.ContactPictureSyncIntentService;
import com.ixnenex.sms_over_xmpp.services.SmsContentObserverService;
import com.ixnenex.sms_over_xmpp.services.TaskIntentService;

import pub.devrel.easypermissions.EasyPermissions;

import retrofit2.Response;

public class AccountFragment extends FragmentBase implements
        View.OnClickListener, TaskIntentService.ActionListener, UserInfoListener {

    private static final String TAG = "AccountFragment";

    private static final Logger logger = AppDelegateBase.getInstance()
            .getLogger(TAG);

    private static final AnalyticsProvider mAnalyticsProvider = AppDelegateBase.getInstance()
            .getAnalyticsProvider();

    /**
     * Shared API client used for the self-user lookup that decides whether the upgrade link is
     * shown.
     */
    private static final MDRSCommonsApi mCommonsApi = AppDelegateBase.getInstance()
            .getMdrsCommonsApi();

    private TextView mUsername;
    private MDRSTextView mSetupInstructions;

    private MDRSTextView mSettingsButton;

    private MDRSTextView mUpgradeToProButton;

    private TextView mTaskServiceStatusTitle;
    private TextView mTaskServiceStatusDetails;

    private View mTaskServiceStatusLayout;

    private View mWaitingForConnectLayout;
    private View mUpgradeToProLayout;

    /**
     * Token returned when registering with the user info repository; onStop needs it to
     * unregister.
     */
    private String mUserInfoListenerToken;

    /**
     * Application metadata captured when the fragment is constructed; it supplies the screen
     * title.
     */
    private MDRSApplication mMdrsApplication = AppDelegateBase.getInstance()
            .getMdrsApplication();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu is not invoked, so the settings
        // menu item would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater
                .inflate(R.layout.account_fragment, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        mUsername = findViewById(R.id.usernameText);
        mSetupInstructions = findViewById(R.id.setup_instructions);
        mSettingsButton = findViewById(R.id.settings_button);
        mUpgradeToProButton = findViewById(R.id.upgradeToProButton);
        mUpgradeToProLayout = findViewById(R.id.upgradeToProLayout);

        mWaitingForConnectLayout = findViewById(R.id.waiting_for_connect_layout);

        mTaskServiceStatusLayout = findViewById(R.id.current_task_service_status_layout);
        mTaskServiceStatusTitle = findViewById(R.id.current_task_service_action_title);
        mTaskServiceStatusDetails = findViewById(R.id.current_task_service_action_details);

        // The status row stays hidden until onAction reports a non-null action.
        mTaskServiceStatusLayout.setVisibility(View.GONE);

        mSettingsButton.setOnClickListener(this);
        mSetupInstructions.setOnClickListener(this);
        mUpgradeToProLayout.setOnClickListener(this);
    }

    @Override
    protected String getTitle() {
        return mMdrsApplication.getDisplayName();
    }

    @Override
    protected void updateUI() {
        super.updateUI();

        // Html.fromHtml turns the markup into underlined, link-styled labels.
        mUpgradeToProButton.setText(Html.fromHtml("<u>Upgrade to PRO</u>"));
        mSettingsButton.setText(Html.fromHtml("<font color='blue'><u>Settings</u></font>"));
        mUsername.setText(MDRSAuthPreferences.Instance.getEmail());

        // The upgrade layout is hidden first so that it never shows before the server lookup
        // confirms the user has no payments.
        mUpgradeToProLayout.setVisibility(View.GONE);
        updateUpgradeToProVisibility();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_setttings) {

            FragmentContainerActivity.startWithFragment(getActivity(),
                    SettingsFragment.class, true, null);
        }

        // The superclass result is returned even when the settings item is handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        TaskIntentService.registerActionListener(this);

        // The token is stored for the matching unregister call in onStop.
        mUserInfoListenerToken = XmppUserInfoRepository.Instance.registerUserInfoListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        TaskIntentService.unregisterActionListener(this);

        XmppUserInfoRepository.Instance.unregisterUserInfoListener(mUserInfoListenerToken);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checks run in a fixed order on every resume, so coming back from a request screen
        // re-evaluates the next gate: the Doze whitelist first, then permissions, then the
        // one-time sync.
        if (!SystemUtils.isWhitelistedFromDoze()) {
            FragmentContainerActivity.startWithFragment(getActivity(),
                    DozeModeWhitelistRequestFragment.class, false, null);
        } else if (!EasyPermissions.hasPermissions(getActivity(),
                RequestPermissionsFragment.REQUIRED_PERMISSIONS.toArray(new String[0]))) {
            FragmentContainerActivity.startWithFragment(getActivity(),
                    RequestPermissionsFragment.class, false, null);
        } else {

            // Once user has completed all the setup, lets sync messages if that
            // hasn't happened before
            if (!LocalPreferences.Instance.initialSyncComplete()) {

                // First sync up all the contact pictures...
                ServiceBase.builder()
                        .context(AppDelegateBase.getInstance().getApplicationContext())
                        .serviceClass(TaskIntentService.class)
                        .action(TaskIntentService.ACTION_SYNC_CONTACTS)
                        .start();

                // Contact picture sync and the SMS observer start after the contact sync request,
                // and message sync is queued last.
                ServiceBase.builder()
                        .context(AppDelegateBase.getInstance().getApplicationContext())
                        .serviceClass(ContactPictureSyncIntentService.class)
                        .start();

                ServiceBase.builder()
                        .context(AppDelegateBase.getInstance().getApplicationContext())
                        .serviceClass(SmsContentObserverService.class)
                        .start();

                ServiceBase.builder()
                        .context(AppDelegateBase.getInstance().getApplicationContext())
                        .serviceClass(TaskIntentService.class)
                        .action(TaskIntentService.ACTION_SYNC_MESSAGES)
                        .start();

                // The flag is set as soon as the services are started, not when they complete, so
                // this block runs once for as long as the preference stays true.
                LocalPreferences.Instance.setInitialSyncComplete(true);

            }
        }

    }

    @Override
    public void onClick(View v) {

        // Matches by view identity against the fields bound in onViewCreated.
        if (v == mSettingsButton) {
            FragmentContainerActivity.startWithFragment(getActivity(),
                    SettingsFragment.class, true, null);
        } else if (v == mSetupInstructions) {
            FragmentContainerActivity.startWithFragment(getActivity(),
                    SetupInstructionPickerFragment.class, true, null);
        } else if (v == mUpgradeToProLayout) {
            FragmentContainerActivity.startWithFragment(getActivity(),
                    MDRSCommonsApiBillingFragment.class, true, null);
        }
    }

    @Override
    public void onAction(final TaskIntentService.ActionDetails actionDetails) {

        // The base activity can be null once the fragment is detached; in that case the update is
        // dropped. Otherwise it is posted to the UI thread because view changes must happen there.
        Activity baseActivity = getBaseActivity();
        if (baseActivity != null) {
            baseActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // Null details means no current action, so the status row is hidden.
                    if (actionDetails == null) {
                        mTaskServiceStatusLayout.setVisibility(View.GONE);
                    } else {
                        mTaskServiceStatusLayout.setVisibility(View.VISIBLE);

                        mTaskServiceStatusTitle.setText(actionDetails
                                .getAction());
                        mTaskServiceStatusDetails.setText(actionDetails
                                .getDetails());
                    }

                }
            });
        }

    }

    @Override
    public void onNewUserInfo(XmppUserInfo userInfo) {
        // A null user info or a non-positive last login, such as 0, is treated as not yet
        // connected, so the waiting indicator is shown.
        if (userInfo == null || userInfo.getLastLogin() <= 0) {
            mWaitingForConnectLayout.setVisibility(View.VISIBLE);
        } else {
            mWaitingForConnectLayout.setVisibility(View.GONE);
        }

    }

    private void updateUpgradeToProVisibility() {
        mUpgradeToProLayout.setVisibility(View.GONE);

        // Retrofit's execute() is a blocking network call, so it runs on its own thread and posts
        // the result back to the UI thread.
        new Thread(new Runnable() {

            @Override
            public void run() {

                // The request is skipped if the activity is gone or finishing.
                if (getActivity() != null && !getActivity().isFinishing() && mUpgradeToProLayout != null) {
                    try {
                        Response<MDRSApiResponse<User>> userResponse = mCommonsApi.getSelfUser(
                                MDRSAuthPreferences.Instance.getAuthToken()).execute();

                        // A non-successful response leaves the upgrade layout hidden.
                        if (userResponse.isSuccess()) {

                            final User user = userResponse.body().getResult();

                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // A null or empty payment list shows the upgrade link; one or
                                    // more payments hide it.
                                    if (user.getPayments() != null && user.getPayments().size() > 0) {
                                        mUpgradeToProLayout.setVisibility(View.GONE);
                                    } else {
                                        mUpgradeToProLayout.setVisibility(View.VISIBLE);
                                    }
                                }
                            });


                        }
                    } catch (Exception e) {
                        // Any failure, including a network error, is logged, and the layout
                        // remains hidden.
                        logger.e(e);
                    }
                }
            }
        }).start();


    }


}
