/*
 * An OkHttp Authenticator that, when a request is challenged, swaps the stored refresh token for
 * new tokens and replays the request with the new auth header. authenticateWithRefreshToken makes
 * a blocking generateAccessToken call. On success it saves the token, expiry and refresh token in
 * MDRSAuthPreferences. If that call returns 401, it clears all stored preferences and posts a
 * sign-out notification. If it throws, it pauses and calls itself again, counted by the static
 * retryCount.
 */
package com.ixnenex.droidutils.api.mdrscommons;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.NotificationUtils;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.threading.ThreadUtils;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Route;

import retrofit2.Response;

public class MDRSTokenAuthenticator implements Authenticator {

    private static final String           TAG                   = MDRSTokenAuthenticator.class.getSimpleName();
    private static final Logger           logger                = AppDelegateBase.getInstance().getLogger(TAG);
    /**
     * This counter is static, so every call shares it; refreshes run one at a time, so threads
     * don't share a count. Each call resets it to 0 in the finally block.
     */
    private static int retryCount            = 0;

    public static final int MAX_RETRY = 3;

    /**
     * The method is static and synchronized on the class, so concurrent refreshes queue up; the
     * recursive retry re-enters the lock it already holds. A blank refresh token returns false
     * before retryCount is touched.
     */
    public static synchronized boolean authenticateWithRefreshToken() {

        boolean                                        isSuccessful  = true;
        MDRSCommonsApi                                 api           = AppDelegateBase.getInstance().getMdrsCommonsApi();
        String                                         refreshToken  = MDRSAuthPreferences.Instance.getRefreshToken();
        if (StringUtils.isBlank(refreshToken)){
            return false;
        }

        try {
            // The count rises before each attempt, so repeated exceptions go 1, 2, 3, 4. Attempt 4
            // fails the retryCount <= 3 check, which gives four attempts in all before false is
            // returned.
            retryCount++;
            Response<MDRSApiResponse<LoginToken>>           result       = api.generateAccessToken(refreshToken).execute();
            if (!result.isSuccess()){
                String                    error   = result.errorBody().string();
                logger.e(new Exception(error));
                isSuccessful             = false;

                // A 401 here means the refresh token itself was rejected. clear() also removes the
                // username, so isAuthenticated() then reports false.
                if (result.code() == 401){
                    MDRSAuthPreferences.Instance.clear();
                    NotificationUtils.showNotification(
                            android.R.drawable.stat_notify_error,
                            AppDelegateBase.getInstance().getMdrsApplication().getDisplayName(),
                            "Authentication Error",
                            "You have been sign out of your account. Click here to re-enter your credentials."
                    );
                }
            }else{
                // The three values are committed one by one, in this order. A later request reads
                // the new auth token through getAuthToken.
                LoginToken          loginToken = result.body().getResult();
                MDRSAuthPreferences.Instance.setAuthToken(loginToken.getToken());
                MDRSAuthPreferences.Instance.setAuthTokenExpire(loginToken.getExpires());
                MDRSAuthPreferences.Instance.setRefreshToken(loginToken.getRefreshToken());
            }
        } catch (Exception e) {
            isSuccessful               = false;
            logger.e(e);
            if (retryCount <= MAX_RETRY){
                //wait and try again
                ThreadUtils.sleep(10);
                // The retry's result becomes this call's result. Its own finally resets retryCount
                // to 0 before control comes back here.
                isSuccessful          = authenticateWithRefreshToken();
            }
        } finally {
            retryCount                 = 0;
        }


        return isSuccessful;
    }

    @Override
    public Request authenticate(Route route, okhttp3.Response response) throws IOException {

        Request                  request  = null;

        if (response != null && response.request() != null && response.request().url() != null){
            String           requestUrl     = response.request().url().toString();
            // Matches the token endpoint case-insensitively, with or without a trailing slash.
            // Returning null makes OkHttp give up and deliver that 401, rather than refreshing in
            // answer to a failed refresh.
            if (requestUrl.toLowerCase().endsWith("auth/generate_access_token/") ||
                requestUrl.toLowerCase().endsWith("auth/generate_access_token")
                ){
                logger.d("generate_access_token endpoint return 401, ignore retry.");
                return null;
            }
        }

        String           refreshToken = MDRSAuthPreferences.Instance.getRefreshToken();
        // Without a refresh token no refresh is possible; null hands the original 401 back to the
        // caller.
        if (StringUtils.isBlank(refreshToken)){
            return null;
        }

        boolean isAuthenticated        = authenticateWithRefreshToken();

        if (isAuthenticated){
            // Copies the challenged request and sets the auth header to the token just stored;
            // header() replaces any earlier value under that name.
            Request.Builder            requestBuilder   = response.request().newBuilder();
            requestBuilder.header(MDRSCommonsApi.HEADER_AUTH_TOKEN_NAME,MDRSAuthPreferences.Instance.getAuthToken());
            request                                     = requestBuilder.build();
        }

        // Stays null when the refresh failed, which tells OkHttp to stop retrying this request.
        return request;
    }
}
