package com.ixnenex.droidutils.api.mdrscommons;

/**
 * Result of a login or token refresh. expires is the expiry time of token as sent by the server;
 * user_created is true when a Google sign-in has just created the account.
 */
public class LoginToken {
    private String token;
    private long expires;
    private String refreshToken;
    private boolean user_created;

    public String getToken() {
        return token;
    }

    public long getExpires() {
        return expires;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public boolean isUser_created() {
        return user_created;
    }
}
