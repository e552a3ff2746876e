/*
 * A single shared store for the signed-in user's username, email, auth token, token expiry and
 * refresh token, kept in a private SharedPreferences file. Every setter commits synchronously, so
 * a value is on disk when the setter returns. The username and email getters return lower-cased
 * text. isAuthenticated looks only at the username. MDRSTokenAuthenticator and MDRSS3Utils read
 * and write the tokens through Instance.
 */
package com.ixnenex.droidutils.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.StringUtils;

public final class MDRSAuthPreferences {

    /**
     * Created eagerly when the class loads, so AppDelegateBase.getInstance() must already be
     * usable at that point.
     */
    public static final MDRSAuthPreferences Instance                                        = new MDRSAuthPreferences();

    private static final String                KEY_PREF_NAME                                = "MDRSAuthPreferences";
    private static final String                KEY_USERNAME                                 = "username";
    private static final String                KEY_EMAIL                                    = "email";
    private static final String                KEY_AUTH_TOKEN                               = "auth_token";
    private static final String                KEY_AUTH_TOKEN_EXPIRE                        = "auth_token_expire";
    private static final String                KEY_REFRESH_TOKEN                            = "refresh_token";


    private                        SharedPreferences           sharedPreferences                        = null;

    private MDRSAuthPreferences() {
        sharedPreferences                      = AppDelegateBase.getInstance().getSharedPreferences(KEY_PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Non-blank values are lower-cased using the default locale, so a stored "Alice" reads as
     * "alice" while the stored text is unchanged. Blank or null values are returned as they are.
     */
    public String getUserName(){
        String              lowerCasedUsername                = null;
        String              username                          = sharedPreferences.getString(KEY_USERNAME,null);
        if (!StringUtils.isBlank(username)){
            lowerCasedUsername                                = username.toLowerCase();
        }else{
            lowerCasedUsername                                = username;
        }
        return lowerCasedUsername;
    }

    public void setUserName(String value){
        // commit() writes synchronously before returning, unlike apply().
        sharedPreferences.edit().putString(KEY_USERNAME,value).commit();
    }

    public String getEmail() {
        String              lowerCasedEmail                  = null;
        String              email                            = sharedPreferences.getString(KEY_EMAIL,null);
        if (!StringUtils.isBlank(email)){
            lowerCasedEmail                                  = email.toLowerCase();
        }else{
            lowerCasedEmail                                  = email;
        }
        return lowerCasedEmail;
    }

    public void setEmail(String value){
        sharedPreferences.edit().putString(KEY_EMAIL,value).commit();
    }

    public String getAuthToken() {
        return sharedPreferences.getString(KEY_AUTH_TOKEN,null);
    }

    public void setAuthToken(String authToken){
        sharedPreferences.edit().putString(KEY_AUTH_TOKEN,authToken).commit();
    }

    /**
     * Returns 0 when no expiry has been stored.
     */
    public long getAuthTokenExpire() {
        return sharedPreferences.getLong(KEY_AUTH_TOKEN_EXPIRE,0);
    }

    public void setAuthTokenExpire(long authTokenExpire){
        sharedPreferences.edit().putLong(KEY_AUTH_TOKEN_EXPIRE,authTokenExpire).commit();
    }

    public String getRefreshToken() {
        return sharedPreferences.getString(KEY_REFRESH_TOKEN,null);
    }

    public void setRefreshToken(String refreshToken){
        sharedPreferences.edit().putString(KEY_REFRESH_TOKEN,refreshToken).commit();
    }

    /**
     * Removes every key in this file, including username and email, not only the tokens.
     */
    public void clear(){
        sharedPreferences.edit().clear().commit();
    }

    /**
     * Only the username counts: a stored token without a username reads as false, and a username
     * without any token reads as true.
     */
    public boolean isAuthenticated(){
        return !StringUtils.isBlank(getUserName());
    }
}
