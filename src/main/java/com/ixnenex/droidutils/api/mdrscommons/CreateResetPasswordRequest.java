/*
 * Carries a single write-only field: the username or e-mail address whose password is reset.
 */
package com.ixnenex.droidutils.api.mdrscommons;

/**
 * Body for MDRSCommonsApi.createResetPassword.
 */
public class CreateResetPasswordRequest {
    private String usernameOrEmail;

    public void setUsernameOrEmail(String usernameOrEmail) {
        this.usernameOrEmail = usernameOrEmail;
    }
}
