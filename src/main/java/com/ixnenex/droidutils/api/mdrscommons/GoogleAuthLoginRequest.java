/*
 * Request body for MDRSCommonsApi.loginWithGoogle, holding a Google auth token and a device id.
 */
package com.ixnenex.droidutils.api.mdrscommons;

public class GoogleAuthLoginRequest {
    private String google_auth_token;
    private String deviceId;

    public String getGoogle_auth_token() {
        return google_auth_token;
    }

    public void setGoogle_auth_token(String google_auth_token) {
        this.google_auth_token = google_auth_token;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
