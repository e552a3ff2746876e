/*
 * Pairs a sent flag with an optional reason string; constructors that omit them leave the flag
 * false and the reason null.
 */
package com.ixnenex.droidutils.phone;

public class SmsSendResult {
    private boolean isSent;
    private String reason;

    public boolean isSent() {
        return isSent;
    }

    public void setSent(boolean isSent) {
        this.isSent = isSent;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public SmsSendResult() { }

    public SmsSendResult(boolean isSent) {
        this.isSent = isSent;
    }

    public SmsSendResult(boolean isSent, String reason) {
        this.isSent = isSent;
        this.reason = reason;
    }

}
