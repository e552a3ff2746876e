/*
 * Handles sign-in and sign-out for the app. Google sign-in swaps a Google auth token for a login
 * token, fetches the user with it, hands both to handleLogin, and then records a login or register
 * event in analytics. handleLogin stores the credentials, authenticates the DB client, replaces
 * the push registration, reports the app version, picks MMS APN settings, and deletes the user's
 * remote conversation and message data. Sign-out deletes server-side data while still
 * authenticated, then in a finally block stops background work and wipes local state, keeping only
 * the last XMPP online date. updateAndroidAppVersion reports the app version only when it differs
 * from the last version reported.
 */
package com.ixnenex.sms_over_xmpp.core;

import android.content.Context;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.mms.APN;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.BundleBuilder;
import com.ixnenex.droidutils.DeviceUtils;
import com.ixnenex.droidutils.MapBuilder;
import com.ixnenex.droidutils.ServiceBase;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.SystemUtils;
import com.ixnenex.droidutils.analytics.AnalyticsProvider;
import com.ixnenex.droidutils.api.mdrscommons.GoogleAuthLoginRequest;
import com.ixnenex.droidutils.api.mdrscommons.LoginToken;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApiResponse;
import com.ixnenex.droidutils.api.mdrscommons.MDRSCommonsApi;
import com.ixnenex.droidutils.api.mdrscommons.User;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.phone.ConversationIdPhoneNumberProvider;
import com.ixnenex.droidutils.phone.mms.ApnUtils;
import com.ixnenex.droidutils.phone.mms.MMSApnSettings;
import com.ixnenex.sms_over_xmpp.repositories.ConversationRepository;
import com.ixnenex.sms_over_xmpp.repositories.DBClient;
import com.ixnenex.sms_over_xmpp.repositories.GroupConversationNamesRepository;
import com.ixnenex.sms_over_xmpp.repositories.KeyMappingRepository;
import com.ixnenex.sms_over_xmpp.repositories.MessageRepository;
import com.ixnenex.sms_over_xmpp.repositories.XmppUserInfoRepository;
import com.ixnenex.sms_over_xmpp.repositories.firebase.FirebaseClient;
import com.ixnenex.sms_over_xmpp.services.SmsContentObserverService;
import com.ixnenex.sms_over_xmpp.services.SyncGcmTaskService;

import java.util.List;

import retrofit2.Response;

public class UserProvider {

    private static final String TAG = "UserProvider";
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);

    private static final MDRSCommonsApi mMDRSCommonsApi = AppDelegateBase.getInstance().getMdrsCommonsApi();
    private static final AnalyticsProvider mAnalyticsProvider = AppDelegateBase.getInstance().getAnalyticsProvider();

    public static void handleGoogleLogin(Context context, String appName, String googleAuthToken) throws Exception {

        AppEventsLogger appEventsLogger = AppEventsLogger.newLogger(context);

        GoogleAuthLoginRequest loginRequest = new GoogleAuthLoginRequest();
        loginRequest.setDeviceId(DeviceUtils.getDeviceId());
        loginRequest.setGoogle_auth_token(googleAuthToken);
        // execute() runs the request synchronously; a non-success response throws with the error
        // body text as the message.
        Response<MDRSApiResponse<LoginToken>> loginResponse = mMDRSCommonsApi.loginWithGoogle(appName, loginRequest).execute();
        if(loginResponse.isSuccess() == false){
            throw new Exception(loginResponse.errorBody().string());
        } else {
            LoginToken token = loginResponse.body().getResult();

            // The user is fetched with the new token before handleLogin stores it.
            Response<MDRSApiResponse<User>> userResponse = mMDRSCommonsApi.getSelfUser(token.getToken()).execute();
            if(userResponse.isSuccess() == false){
                throw new Exception(userResponse.errorBody().string());
            }

            User user = userResponse.body().getResult();

            // If handleLogin throws, no analytics are recorded, though the credentials it stored
            // first remain.
            handleLogin(appName, user, token);
            String action = "user_login";
            // The event is "user_register" when the server reports the account was just created,
            // and "user_login" otherwise.
            if(token.isUser_created()){
                action = "user_register";
            }
            mAnalyticsProvider.initialize(AppDelegateBase.getInstance());
            mAnalyticsProvider.setUserProfile(MDRSAuthPreferences.Instance.getUserName(), user.getEmail());
            mAnalyticsProvider.recordAction(action, MapBuilder.newInstance()
                    .add("Username", MDRSAuthPreferences.Instance.getUserName())
                    .add("Email", user.getEmail())
                    .add("Application", "desksms")
                    .build());
            mAnalyticsProvider.flush();

            logger.setUserInfo(MDRSAuthPreferences.Instance.getUserName(), MDRSAuthPreferences.Instance.getUserName(), user.getEmail());
            // The Answers login event is sent only when Crashlytics is enabled, while the
            // app-events log below is written in both cases.
            if(AppDelegateBase.getInstance().crashlyticsEnabled()){
                Answers.getInstance().logLogin(new LoginEvent()
                        .putCustomAttribute("Application", user.getApplicationName())
                        .putCustomAttribute("Username", user.getUsername())
                        .putSuccess(true));

            }
            appEventsLogger.logEvent(action
                    , new BundleBuilder()
                    .putString("Application", user.getApplicationName())
                    .putString("Username", user.getUsername())
                    .build());
            return;
        }
    }

    public static void handleLogin(String appName, User user, LoginToken loginToken) throws Exception {
        // Credentials are stored first because the push registration calls below read the username
        // from these preferences.
        MDRSAuthPreferences.Instance.setAuthToken(loginToken.getToken());
        MDRSAuthPreferences.Instance.setAuthTokenExpire(loginToken.getExpires());
        MDRSAuthPreferences.Instance.setRefreshToken(loginToken.getRefreshToken());
        MDRSAuthPreferences.Instance.setUserName(user.getUsername());
        MDRSAuthPreferences.Instance.setEmail(user.getEmail());

        // Blocks until DB authentication finishes; a failure throws with the credentials already
        // stored.
        boolean authenticationResult = DBClient.Instance.authenticateDBClientBlocking();
        if(!authenticationResult){
            throw new Exception("DB Auth Failed, Please try again.");
        }

        // Deleting first clears the stored registration id, so the save below creates a
        // registration with a new id.
        PushRegistrationProvider.deletePhonePushRegistrations();

        // A blank token skips saving a push registration, and login continues.
        String gcmToken = FirebaseInstanceId.getInstance(FirebaseClient.Instance.getFirebaseApp()).getToken();
        if(StringUtils.isBlank(gcmToken) == false){
            PushRegistrationProvider.savePushRegistration(gcmToken);
        }
        updateAndroidAppVersion();

        // Settings are cleared, then filled from the first default APN; with no default APNs they
        // stay cleared.
        MMSApnSettings.Instance.clear();
        // use the first default APN for MMS settings
        List<APN> apnList = ApnUtils.getDefaultApns();
        if(apnList != null && apnList.size() > 0){
            APN defaultApn = apnList.get(0);
            MMSApnSettings.Instance.setMMSC(defaultApn.MMSCenterUrl);
            MMSApnSettings.Instance.setProxy(defaultApn.MMSProxy);
            MMSApnSettings.Instance.setProxyPort(defaultApn.MMSProxyPort);
        }
        // Deletes this user's remote data in order, blocking on each step; any failure propagates
        // to the caller.
        ConversationRepository.Instance.deleteConversations(appName, user.getUsername()).get();
        MessageRepository.Instance.deleteMessages(appName, user.getUsername()).get();
        MessageRepository.Instance.deleteConversationMessageMap(appName, user.getUsername()).get();
        MessageRepository.Instance.deleteXmppResourceSyncInfo().get();
        MessageRepository.Instance.deleteSendSmsTasks(appName, user.getUsername()).get();
        GroupConversationNamesRepository.Instance.deleteGroupConversationNames(appName, user.getUsername()).get();
    }

    public static void handleSignout(){
        // Read before the finally block clears the auth preferences.
        String authToken = MDRSAuthPreferences.Instance.getAuthToken();
        String username = MDRSAuthPreferences.Instance.getUserName();
        try {
            // Server cleanup runs only while authenticated; the first failure skips the remaining
            // deletes and is logged, and the finally block still runs.
            if(MDRSAuthPreferences.Instance.isAuthenticated()){
                PushRegistrationProvider.deletePhonePushRegistrations();
                mMDRSCommonsApi.deleteUserAssetsFromS3(authToken).execute();
                ConversationRepository.Instance.deleteConversations("desksms", username).get();
                MessageRepository.Instance.deleteMessages("desksms", username).get();
                MessageRepository.Instance.deleteConversationMessageMap("desksms", username).get();
                MessageRepository.Instance.deleteXmppResourceSyncInfo().get();
                MessageRepository.Instance.deleteSendSmsTasks("desksms", username).get();
                GroupConversationNamesRepository.Instance.deleteGroupConversationNames("desksms", username).get();
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            SyncGcmTaskService.cancelAll();
            ServiceBase.builder()
                    .context(AppDelegateBase.getInstance().getApplicationContext())
                    .serviceClass(SmsContentObserverService.class)
                    .stop();
            SyncProvider.clear();
            MDRSAuthPreferences.Instance.clear();
            MMSApnSettings.Instance.clear();
            // The last XMPP online date survives the preferences clear, so SyncProvider's
            // seven-day check still applies after signing back in.
            long lastXmppOnline = LocalPreferences.Instance.getLastXmppOnlineDate();
            LocalPreferences.Instance.clear();
            LocalPreferences.Instance.setLastXmppOnlineDate(lastXmppOnline);
            SmsIdXmppResNameMap.clear();
            ConversationIdPhoneNumberProvider.clear();
            KeyMappingRepository.Instance.clearKeyMappings();
            // The DB client is unauthenticated last, after every local store has been cleared.
            DBClient.Instance.unauthDBClient();
        }


    }


    /**
     * For example, with 41 stored and 42 installed, version 42 is sent and stored, and later calls
     * return early until the version changes.
     */
    public static void updateAndroidAppVersion()  {
        int lastServerVersion = LocalPreferences.Instance.getServerClientAppVersion();
        int currentVersion = SystemUtils.getAppVersion();
        if(lastServerVersion == currentVersion){
            logger.d("LastServerVersion " + lastServerVersion + " same as current version " + currentVersion +" reeturning.");
            return;
        }
        XmppUserInfoRepository.Instance.addUserInfo("android_app_version", String.valueOf(currentVersion));
        LocalPreferences.Instance.setServerClientAppVersion(currentVersion);
    }
}
