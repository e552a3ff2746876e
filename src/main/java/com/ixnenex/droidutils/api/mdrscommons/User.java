package com.ixnenex.droidutils.api.mdrscommons;

import java.util.List;
import java.util.Map;

/**
 * An MDRS commons account, sent when registering or updating and returned by user/self. payments
 * is filled by the server only; password and confirmPassword are only sent.
 */
public class User {
    private String applicationName;
    private String deviceId;
    private String username;
    private String email;
    private String password;
    private String confirmPassword;
    private Map<String, Object> metadata;
    private List<Payment> payments;

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setConfirmPassword(String confirmPassword) {
        this.confirmPassword = confirmPassword;
    }

    /**
     * May be null. Free-form values such as "fullname".
     */
    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public void setMetadata(Map<String, Object> metadata) {
        this.metadata = metadata;
    }

    /**
     * May be null when the server sends no payments.
     */
    public List<Payment> getPayments() {
        return payments;
    }
}
