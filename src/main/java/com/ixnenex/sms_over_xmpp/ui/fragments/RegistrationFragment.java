/*
 * Sign-up screen that collects a username, email, password and confirmation, creates the account
 * through the MDRS commons API, then logs in with the same credentials and opens the account
 * screen. updateUI decides whether the email comes from a spinner of device accounts or a
 * free-text field and records that choice in mSelectEmail, which getEmailAddres reads. Tapping the
 * create button runs registerRunnable on a new thread: it saves the user and, on success, logs in
 * and passes the token to UserProvider. It then records the sign-up with analytics, the logger,
 * Crashlytics Answers (only when enabled) and Facebook app events, and starts AccountFragment on
 * the UI thread. Each failed response or exception goes to handleErrorOnUIThread, and the progress
 * dialog is dismissed in every case.
 */
package com.ixnenex.sms_over_xmpp.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SignUpEvent;
import com.facebook.appevents.AppEventsLogger;
import com.ixnenex.droidutils.AccountUtils;
import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.ApplicationUtils;
import com.ixnenex.droidutils.BundleBuilder;
import com.ixnenex.droidutils.DeviceUtils;
import com.ixnenex.droidutils.ImageHelper;
import com.ixnenex.droidutils.MapBuilder;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.analytics.AnalyticsProvider;
import com.ixnenex.droidutils.api.mdrscommons.LoginRequest;
import com.ixnenex.droidutils.api.mdrscommons.LoginToken;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApiResponse;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApplication;
import com.ixnenex.droidutils.api.mdrscommons.MDRSCommonsApi;
import com.ixnenex.droidutils.api.mdrscommons.User;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.phone.PhoneNumberUtils;
import com.ixnenex.droidutils.ui.DialogUtils;
import com.ixnenex.droidutils.ui.FragmentBase;
import com.ixnenex.droidutils.ui.FragmentContainerActivity;
import com.ixnenex.sms_over_xmpp.R;
import com.ixnenex.sms_over_xmpp.core.LocalPreferences;
import com.ixnenex.sms_over_xmpp.core.UserProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

public class RegistrationFragment extends FragmentBase implements View.OnClickListener
{
    private static final String TAG = RegistrationFragment.class.getSimpleName();
    /**
     * These static fields are fetched from AppDelegateBase once, when the class is initialized,
     * and are shared by all instances.
     */
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);
    private static final AnalyticsProvider mAnalyticsProvider = AppDelegateBase.getInstance().getAnalyticsProvider();
    private static final MDRSCommonsApi commonsApi = AppDelegateBase.getInstance().getMdrsCommonsApi();

    /**
     * True while the spinner is shown in place of the email text field; getEmailAddres reads it to
     * decide which view to use.
     */
    private boolean mSelectEmail;
    private AppEventsLogger facebookEventsLogger = null;
    private MDRSApplication mMDRSApplication = AppDelegateBase.getInstance().getMdrsApplication();

    private EditText mUsernameText;
    private EditText mPasswordText;
    private EditText mPasswordConfirmText;
    private EditText mEmailEditText;
    private Spinner mEmailSpinner;
    private Button mCreateAccountButton;
    private TextView mSignInText;
    private TextView mPrivacyPolicy;
    private TextView mTermsOfService;
    private ImageView mLogoPlaceHolderImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.registration_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The flag is set on the hosting activity's window, so it affects the whole screen, not
        // only this fragment's views.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // registerRunnable uses this logger after a successful login, so it has to exist before
        // the create button can be clicked.
        facebookEventsLogger = AppEventsLogger.newLogger(getContext());

        mLogoPlaceHolderImage = (ImageView)view.findViewById(R.id.logo_placeholder);
        mUsernameText = (EditText)view.findViewById(R.id.username);
        mPasswordText = (EditText)view.findViewById(R.id.password);
        mPasswordConfirmText = findViewById(R.id.password_confirm);
        mEmailEditText = (EditText)view.findViewById(R.id.email);
        mEmailSpinner = findViewById(R.id.emailSpinner);
        mCreateAccountButton = (Button)view.findViewById(R.id.create_account_button);
        mSignInText = (TextView)view.findViewById(R.id.signIn);
        mPrivacyPolicy = (TextView)view.findViewById(R.id.privacy_policy);
        mTermsOfService = (TextView)view.findViewById(R.id.terms_of_service);

        mCreateAccountButton.setOnClickListener(this);
        mPrivacyPolicy.setOnClickListener(this);
        mTermsOfService.setOnClickListener(this);
        mSignInText.setOnClickListener(this);

        // Starts from the fragment argument; updateUI overwrites it whenever it runs, depending on
        // the device accounts found.
        mSelectEmail = getArgument("select_email", false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("select_email", mSelectEmail);
    }

    @Override
    protected void updateUI()
    {
        super.updateUI();

        ImageHelper.displayImage(mMDRSApplication.getLogo_url(), mLogoPlaceHolderImage);

        // The default address is prefilled into the text field, which getEmailAddres falls back to
        // when no spinner entry is picked.
        String email = AccountUtils.getDefaultEmailAddress();

        if(!StringUtils.isBlank(email))
        {
            mEmailEditText.setText(email);
        }

        List<String> emails = AccountUtils.getEmailAddresses();

        // Offer a picker of the device's accounts instead of free text, except in debug builds
        if(emails.size() > 0 && !AppDelegateBase.getInstance().isDebug())
        {
            emails.add(0, "Select Email");
            mEmailEditText.setVisibility(View.GONE);
            mEmailSpinner.setVisibility(View.VISIBLE);
            mEmailSpinner.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, emails));
            mSelectEmail = true;
        }
        else
        {
            mEmailEditText.setVisibility(View.VISIBLE);
            mEmailSpinner.setVisibility(View.GONE);
            mSelectEmail = false;
        }
    }

    /**
     * The spinner is read only in picker mode with an address picked (position 0 is the
     * placeholder); otherwise the text field, prefilled with the default address, is used.
     * Either value is lowercased and trimmed.
     */
    private String getEmailAddres()
    {
        if(mSelectEmail && mEmailSpinner.getSelectedItemPosition() > 0)
        {
            return mEmailSpinner.getSelectedItem().toString().toLowerCase().trim();
        }

        return mEmailEditText.getText().toString().toLowerCase().trim();
    }

    @Override
    public void onClick(View v)
    {
        if(v == mCreateAccountButton)
        {
            // The save and login calls block, so they run on a new thread; each click starts its
            // own thread.
            new Thread(registerRunnable).start();
        }
        else if(v == mSignInText)
        {
            getContainerActivity().replaceWithFragment(LoginFragment.class.getName(), null, true);
        }
        else if(v == mPrivacyPolicy)
        {
            ApplicationUtils.openLink(getContext(), mMDRSApplication.getPrivacy_policy_url());
        }
        else if(v == mTermsOfService)
        {
            ApplicationUtils.openLink(getContext(), mMDRSApplication.getTerms_of_service_url());
        }
    }

    private Runnable registerRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // The progress dialog is dismissed in the finally block below on every path.
            DialogUtils.showProgressDialogOnUIThread(getActivity(), "Creating your account. Please wait, this may take a while...");

            try
            {
                User user = new User();
                // The same application name is passed to saveUser, login and
                // UserProvider.handleLogin, so all three refer to one application.
                user.setApplicationName("desksms");
                user.setDeviceId(DeviceUtils.getDeviceId());
                // Username is lowercased and trimmed, but the password and its confirmation are
                // sent exactly as typed, spaces included.
                user.setUsername(mUsernameText.getText().toString().toLowerCase().trim());
                user.setEmail(getEmailAddres());
                user.setPassword(mPasswordText.getText().toString());
                user.setConfirmPassword(mPasswordConfirmText.getText().toString());

                // The device number is saved locally and attached as metadata only when the device
                // reports one; otherwise no metadata is set.
                String currentPhoneNumber = PhoneNumberUtils.getCurrentPhoneNumber();
                if(!StringUtils.isBlank(currentPhoneNumber))
                {
                    LocalPreferences.Instance.setCurrentPhoneNumber(currentPhoneNumber);
                    Map<String, Object> metadata = new HashMap<>();
                    metadata.put("current_phone_number", currentPhoneNumber);
                    user.setMetadata(metadata);
                }

                // execute runs the Retrofit call synchronously on this background thread and
                // returns the response, failing or not.
                Response<MDRSApiResponse<User>> userSaveResponse = commonsApi.saveUser("desksms", user).execute();

                if(userSaveResponse.isSuccess())
                {
                    LoginRequest request = new LoginRequest();
                    // Login reuses the normalized username and the raw password just sent to
                    // saveUser.
                    request.setUsernameOrEmail(user.getUsername());
                    request.setPassword(user.getPassword());
                    request.setFirebaseV2Token(true);

                    Response<MDRSApiResponse<LoginToken>> loginResponse = commonsApi.login("desksms", request).execute();

                    if(loginResponse.isSuccess())
                    {
                        // The analytics calls that follow read the user name from
                        // MDRSAuthPreferences, not from user, and run only after handleLogin.
                        UserProvider.handleLogin("desksms", user, loginResponse.body().getResult());

                        // The analytics provider is initialized, given the profile, sent the event
                        // and flushed, in that order.
                        mAnalyticsProvider.initialize(AppDelegateBase.getInstance());
                        mAnalyticsProvider.setUserProfile(MDRSAuthPreferences.Instance.getUserName(), user.getEmail());
                        mAnalyticsProvider.recordAction("user_register", MapBuilder.newInstance()
                                .add("Username", MDRSAuthPreferences.Instance.getUserName())
                                .add("Email", user.getEmail())
                                .add("Application", "desksms")
                                .build());
                        mAnalyticsProvider.flush();

                        logger.setUserInfo(MDRSAuthPreferences.Instance.getUserName(), MDRSAuthPreferences.Instance.getUserName(), user.getEmail());

                        // Answers is only called when Crashlytics is enabled, while the Facebook
                        // event below is always logged.
                        if(AppDelegateBase.getInstance().crashlyticsEnabled())
                        {
                            Answers.getInstance().logSignUp(new SignUpEvent()
                                    .putCustomAttribute("Application", user.getApplicationName())
                                    .putCustomAttribute("Username", user.getUsername())
                                    .putSuccess(true));
                        }

                        facebookEventsLogger.logEvent("user_register",
                                new BundleBuilder()
                                        .putString("Application", user.getApplicationName())
                                        .putString("Username", user.getUsername())
                                        .build());

                        // Starting the account screen and finishing this activity must happen on
                        // the UI thread; finishing removes the sign-up screen from the back stack.
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                FragmentContainerActivity.startWithFragment(getActivity(), AccountFragment.class, false, null);
                                getActivity().finish();
                            }
                        });
                    }
                    else
                    {
                        // Reached only after the account was already created, so a login failure
                        // here leaves an existing account behind.
                        handleErrorOnUIThread(loginResponse.errorBody());
                    }
                }
                else
                {
                    handleErrorOnUIThread(userSaveResponse.errorBody());
                }
            }
            catch (Exception e)
            {
                // Catches failures of the network calls themselves and any error in the success
                // path, and reports them like a failed response.
                logger.e(e);
                handleErrorOnUIThread(e);
            }
            finally
            {
                // Runs after success, failure or exception alike; on success the UI runnable has
                // only been posted, so it may run after this dismissal.
                DialogUtils.dismissProgressDialogOnUIThread(getActivity());
            }
        }
    };

    @Override
    protected String getTitle()
    {
        return "Create Account";
    }
}
