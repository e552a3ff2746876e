/*
 * Holds one payment record as plain fields with getters and setters. No setter checks its input,
 * so any value, null included, is stored and returned as given. Identity depends on the payment
 * token alone, through equals.
 */
package com.ixnenex.droidutils.api.mdrscommons;

public class Payment {
    private String id;
    private String appname;
    private String username;

    private String billingSku;

    private String paymentToken;

    private String orderNumber;

    private String paymentProvider;

    /**
     * The amount is kept as the text it was given; no number parsing or currency handling happens
     * here.
     */
    private String paidAmount;

    private String developerPayload;

    /**
     * A plain int with no constants defined in this class; it reads 0 until set.
     */
    private int paymentState;

    /**
     * Reads false until set.
     */
    private boolean autoRenewing;

    private String paymentDataSignature;

    /**
     * Reads 0 until set.
     */
    private long   utcCreateDate;

    public String  getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String  getAppname() {
        return appname;
    }

    public void setAppname(String appname) {
        this.appname = appname;
    }

    public String  getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getBillingSku() {
        return billingSku;
    }

    public void setBillingSku(String billingSku) {
        this.billingSku = billingSku;
    }

    public String getPaymentToken() {
        return paymentToken;
    }

    public void setPaymentToken(String paymentToken) {
        this.paymentToken = paymentToken;
    }

    public String  getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public String  getPaymentProvider() {
        return paymentProvider;
    }

    public void setPaymentProvider(String paymentProvider) {
        this.paymentProvider = paymentProvider;
    }

    public String  getPaidAmount() {
        return paidAmount;
    }

    public void setPaidAmount(String paidAmount) {
        this.paidAmount = paidAmount;
    }

    public String  getDeveloperPayload() {
        return developerPayload;
    }

    public void setDeveloperPayload(String developerPayload) {
        this.developerPayload = developerPayload;
    }

    public int  getPaymentState() {
        return paymentState;
    }

    public void setPaymentState(int paymentState) {
        this.paymentState = paymentState;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    public void setAutoRenewing(boolean autoRenewing) {
        this.autoRenewing = autoRenewing;
    }

    public String  getPaymentDataSignature() {
        return paymentDataSignature;
    }

    public void setPaymentDataSignature(String paymentDataSignature) {
        this.paymentDataSignature = paymentDataSignature;
    }

    public long getUtcCreateDate() {
        return utcCreateDate;
    }

    public void setUtcCreateDate(long utcCreateDate) {
        this.utcCreateDate = utcCreateDate;
    }

    /**
     * Two Payments are equal when their paymentToken strings match. Every other field is ignored,
     * so two records with the same token but different states or order numbers compare equal. A
     * null or non-Payment argument gives false, since instanceof is false for both.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Payment){
            Payment payment     = (Payment) obj;
            return payment.paymentToken.equals(this.paymentToken);
        }else{
            return false;
        }
    }
}
