package com.ixnenex.droidutils.api.mdrscommons;

/**
 * One push token of a user's device. Also stored as a database bean, so it keeps a public no-arg
 * constructor and a getter and setter per field. deviceType 0 is a phone.
 */
public class PushRegistration {
    private String id;
    private int deviceType;
    private String provider;
    private String token;

    public PushRegistration() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
