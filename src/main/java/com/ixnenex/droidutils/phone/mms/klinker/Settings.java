package com.ixnenex.droidutils.phone.mms.klinker;

/**
 * Carrier MMS settings for one send: the MMSC URL and, when the carrier uses one, the MMS proxy
 * host and port. port is a decimal string; "0" or blank means the default HTTP port.
 */
public class Settings {

    private String mmsc;
    private String proxy;
    private String port;
    private boolean group;
    private boolean deliveryReports;
    private boolean split;

    public Settings() {
    }

    public String getMmsc() {
        return mmsc;
    }

    public void setMmsc(String mmsc) {
        this.mmsc = mmsc;
    }

    /**
     * Null or blank when the carrier has no MMS proxy.
     */
    public String getProxy() {
        return proxy;
    }

    public void setProxy(String proxy) {
        this.proxy = proxy;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public void setDeliveryReports(boolean deliveryReports) {
        this.deliveryReports = deliveryReports;
    }

    public void setSplit(boolean split) {
        this.split = split;
    }
}
