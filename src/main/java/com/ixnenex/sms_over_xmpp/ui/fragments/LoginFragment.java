/*
 * Shows the login form and handles its links. Create account swaps in RegistrationFragment,
 * privacy and terms open URLs from MDRSApplication, and forgot password either lists the device's
 * email accounts for a reset request or shows a support address. Login runs on a worker thread. It
 * normalizes the username, logs in, fetches the user with the returned token and may store the
 * device phone number in the user's metadata. It then hands user and token to UserProvider,
 * reports to analytics and opens AccountFragment. Failed responses go to handleErrorOnUIThread,
 * and thrown errors also clear MDRSAuthPreferences.
 */
package com.ixnenex.sms_over_xmpp.ui.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.facebook.appevents.AppEventsLogger;
import com.ixnenex.droidutils.AccountUtils;
import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.ApplicationUtils;
import com.ixnenex.droidutils.BundleBuilder;
import com.ixnenex.droidutils.ImageHelper;
import com.ixnenex.droidutils.MapBuilder;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.analytics.AnalyticsProvider;
import com.ixnenex.droidutils.api.mdrscommons.CreateResetPasswordRequest;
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
import com.ixnenex.sms_over_xmpp.BuildConfig;
import com.ixnenex.sms_over_xmpp.R;
import com.ixnenex.sms_over_xmpp.core.LocalPreferences;
import com.ixnenex.sms_over_xmpp.core.UserProvider;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;

public class LoginFragment extends FragmentBase implements View.OnClickListener {

    private static final String TAG = LoginFragment.class.getSimpleName();
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);
    /**
     * Read from AppDelegateBase when the class is initialized, so the delegate must exist first.
     */
    private static final AnalyticsProvider mAnalyticsProvider = AppDelegateBase.getInstance().getAnalyticsProvider();

    //Use the facebook Event logger
    private AppEventsLogger facebookEventsLogger = null;

    /**
     * These are read from the delegate when each fragment instance is constructed.
     */
    private MDRSApplication mMdrsApplication = AppDelegateBase.getInstance().getMdrsApplication();
    private MDRSCommonsApi mdrsCommonsApi = AppDelegateBase.getInstance().getMdrsCommonsApi();

    private EditText mUsernameOrEmail;
    private EditText mPassword;
    private Button mLoginButton;
    private TextView mCreateAccount;
    private TextView mPrivacyPolicy;
    private TextView mTermsOfService;
    private TextView mForgotPassword;
    private ImageView mLogoPlaceHolder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The flag is added to the host activity's window, so it applies to that whole window, not
        // just this fragment.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Created when the view is made; loginRunnable uses it after a successful login, which can
        // only be started from this view's button.
        facebookEventsLogger = AppEventsLogger.newLogger(getContext());

        mLogoPlaceHolder = findViewById(R.id.logo_placeholder);
        mUsernameOrEmail = findViewById(R.id.usernameOrEmail);
        mPassword = findViewById(R.id.password);
        mLoginButton = findViewById(R.id.login_button);
        mForgotPassword = findViewById(R.id.forgotPassword);
        mCreateAccount = findViewById(R.id.create_account);
        mPrivacyPolicy = findViewById(R.id.privacy_policy);
        mTermsOfService = findViewById(R.id.terms_of_service);

        mLoginButton.setOnClickListener(this);
        mCreateAccount.setOnClickListener(this);
        mPrivacyPolicy.setOnClickListener(this);
        mTermsOfService.setOnClickListener(this);
        mForgotPassword.setOnClickListener(this);
    }

    @Override
    protected String getTitle() {
        return "Login";
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        // Loads the logo from the application's logo URL each time the UI is updated.
        ImageHelper.displayImage(mMdrsApplication.getLogo_url(), mLogoPlaceHolder);
    }

    @Override
    public void onClick(View view) {
        if (view == mLoginButton) {
            // The login calls block, so they run on a new thread; the progress dialog it opens
            // covers the form meanwhile.
            new Thread(loginRunnable).start();
        } else if (view == mCreateAccount) {
            getContainerActivity().replaceWithFragment(RegistrationFragment.class.getName(), null, false);
        } else if (view == mPrivacyPolicy) {
            ApplicationUtils.openLink(getContext(), mMdrsApplication.getPrivacy_policy_url());
        } else if (view == mTermsOfService) {
            ApplicationUtils.openLink(getContext(), mMdrsApplication.getTerms_of_service_url());
        } else if (view == mForgotPassword) {
            // A build flag chooses between a self-service reset request and a message naming the
            // support address.
            if (BuildConfig.enable_password_reset) {
                final CharSequence[] emails = AccountUtils.getEmailAddresses().toArray(new CharSequence[0]);
                // A one-element array lets the anonymous listeners share and change the chosen
                // index, since captured locals must be effectively final. The value -1 means no
                // email picked yet, matching the -1 passed below for no initial selection.
                final int[] selectedEmailIndex = new int[]{-1};
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("What's your email address?");
                builder.setSingleChoiceItems(emails, -1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        selectedEmailIndex[0] = item;
                    }
                });


                builder.setPositiveButton("Request Reset Password Email", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // Pressing the button without a choice shows an error; AlertDialog buttons
                        // dismiss the dialog either way.
                        if (selectedEmailIndex[0] == -1) {
                            DialogUtils.showErrorOnUIThread(getActivity(), "Please select your email");
                        } else {
                            String email = emails[selectedEmailIndex[0]].toString();
                            requestResetPasswordEmail(email);
                        }
                    }
                });
                builder.setNegativeButton("Cancel", null);

                builder.show();
            } else {
                String text = String.format("Please email us at %s and we'll reset your password for you. Thank you.", mMdrsApplication.getSupportEmail());
                DialogUtils.showInfoMessageOnUIThread(getActivity(), text);
            }
        }
    }

    /**
     * Shows progress, then on a new thread sends a reset request for the email under the
     * application name "desksms". It reports success or the server error, and always dismisses
     * progress in finally.
     */
    private void requestResetPasswordEmail(final String email) {
        DialogUtils.showProgressDialogOnUIThread(getActivity());
        new Thread(new Runnable() {
            @Override
            public void run() {
                CreateResetPasswordRequest request = new CreateResetPasswordRequest();
                request.setUsernameOrEmail(email);
                try {
                    // An unsuccessful HTTP status is shown from its error body; a thrown
                    // exception, such as a network failure, is logged and shown instead.
                    Response<MDRSApiResponse> response = mdrsCommonsApi.createResetPassword("desksms", request).execute();
                    if (response.isSuccess()) {
                        String message = "We have sent reset password instructions to " + email + " \n\nPlease check your email.";
                        DialogUtils.showInfoMessageOnUIThread(getActivity(), message);
                    } else {
                        handleErrorOnUIThread(response.errorBody());
                    }
                } catch (Exception ex) {
                    logger.e(ex);
                    handleErrorOnUIThread(ex);
                } finally {
                    DialogUtils.dismissProgressDialogOnUIThread(getActivity());
                }
            }
        }).start();
    }

    private Runnable loginRunnable = new Runnable() {
        @Override
        public void run() {
            DialogUtils.showProgressDialogOnUIThread(getActivity(), "Logging in. Please wait, this may take a while...");
            try {
                String username = mUsernameOrEmail.getText().toString();
                // Input is lowercased and trimmed, then any "@" plus the app domain is removed, so
                // a full address on that domain reduces to the bare username. Other addresses pass
                // through lowercased.
                username = username.toLowerCase().trim();
                username = username.replace("@" + mMdrsApplication.getDomain(), "");

                LoginRequest login = new LoginRequest();
                login.setUsernameOrEmail(username);
                // The password is sent exactly as typed, with no trimming or case change.
                login.setPassword(mPassword.getText().toString());
                login.setFirebaseV2Token(true);
                Response<MDRSApiResponse<LoginToken>> response = mdrsCommonsApi.login("desksms", login).execute();
                // A rejected login shows the server's error body; the finally block still closes
                // the progress dialog.
                if (!response.isSuccess()) {
                    handleErrorOnUIThread(response.errorBody());
                    return;
                }

                LoginToken token = response.body().getResult();

                // The new token is used directly here, before UserProvider.handleLogin receives
                // it.
                Response<MDRSApiResponse<User>> userResponse = mdrsCommonsApi.getSelfUser(token.getToken()).execute();
                if (userResponse.isSuccess()) {
                    User newUser = userResponse.body().getResult();
                    // remember the device's current phone number
                    String number = PhoneNumberUtils.getCurrentPhoneNumber();
                    // With no known phone number the metadata update is skipped and login
                    // continues.
                    if (!StringUtils.isBlank(number)) {
                        LocalPreferences.Instance.setCurrentPhoneNumber(number);
                        // Added to the user's metadata; the keys already there are kept.
                        Map<String, Object> metadata = newUser.getMetadata() != null ? newUser.getMetadata() : new HashMap<String, Object>();
                        metadata.put("current_phone_number", number);
                        newUser.setMetadata(metadata);
                        Response<MDRSApiResponse<User>> updateResponse = mdrsCommonsApi.updateUser(token.getToken(), newUser).execute();
                        // A failed update stops the login before handleLogin, but the number was
                        // already saved to LocalPreferences above.
                        if (!updateResponse.isSuccess()) {
                            handleErrorOnUIThread(updateResponse.errorBody());
                            return;
                        }
                    }

                    // The analytics and logger calls below read the username from
                    // MDRSAuthPreferences after this call.
                    UserProvider.handleLogin("desksms", newUser, token);

                    // Initializes the provider, sets the profile, records the event and then
                    // flushes, in that order.
                    mAnalyticsProvider.initialize(AppDelegateBase.getInstance());
                    mAnalyticsProvider.setUserProfile(MDRSAuthPreferences.Instance.getUserName(), newUser.getEmail());
                    mAnalyticsProvider.recordAction(
                            "user_login",
                            MapBuilder.newInstance()
                                    .add("Username", MDRSAuthPreferences.Instance.getUserName())
                                    .add("Email", newUser.getEmail())
                                    .add("Application", "desksms")
                                    .build());
                    mAnalyticsProvider.flush();

                    logger.setUserInfo(MDRSAuthPreferences.Instance.getUserName(), MDRSAuthPreferences.Instance.getUserName(), newUser.getEmail());

                    // The Crashlytics Answers event is sent only when the delegate reports
                    // Crashlytics enabled; the Facebook event below is sent in every case.
                    if (AppDelegateBase.getInstance().crashlyticsEnabled()) {
                        Answers.getInstance().logLogin(new LoginEvent()
                                .putCustomAttribute("Application", newUser.getApplicationName())
                                .putCustomAttribute("Username", newUser.getUsername())
                                .putSuccess(true));
                    }
                    facebookEventsLogger.logEvent("user_login",
                            new BundleBuilder().putString("Application", newUser.getApplicationName())
                                    .putString("Username", newUser.getUsername())
                                    .build());

                    // Navigation must happen on the UI thread. finish() removes the login screen
                    // from the back stack. A screen left while the login ran is not navigated, and
                    // the user stays signed in.
                    final Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                FragmentContainerActivity.startWithFragment(activity, AccountFragment.class, false, null);
                                activity.finish();
                            }
                        });
                    }
                } else {
                    handleErrorOnUIThread(userResponse.errorBody());
                }
            } catch (Exception ex) {
                // Exceptions are logged, stored auth preferences are cleared and the error is
                // shown.
                logger.e(ex);
                //Clear the preferences on an exception.
                MDRSAuthPreferences.Instance.clear();
                handleErrorOnUIThread(ex);
            } catch (OutOfMemoryError error) {
                logger.e(error);
                //Clear the preferences on an exception.
                MDRSAuthPreferences.Instance.clear();
                handleErrorOnUIThread(new Exception(error.getMessage()));
            } finally {
                // Runs on every path, including the early returns after failed responses, so the
                // progress dialog always closes.
                DialogUtils.dismissProgressDialogOnUIThread(getActivity());
            }
        }
    };
}
