package com.ixnenex.droidutils.api.mdrscommons;

/**
 * Body for MDRSCommonsApi.login. firebaseV2Token asks the server for a token that also signs in to
 * the database.
 */
public class LoginRequest {
    private String usernameOrEmail;
    private String password;
    private boolean firebaseV2Token;

    public void setUsernameOrEmail(String usernameOrEmail) {
        this.usernameOrEmail = usernameOrEmail;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setFirebaseV2Token(boolean firebaseV2Token) {
        this.firebaseV2Token = firebaseV2Token;
    }
}
