package com.ixnenex.sms_over_xmpp.models;

import android.provider.Telephony;

import com.ixnenex.droidutils.phone.SmsAttachment;

import java.util.ArrayList;
import java.util.List;

/**
 * A request from the XMPP side to send a message, read from send_sms_tasks/desksms/<user>/<id> by
 * bean mapping (hence the no-arg constructor and setters). status: 0 new, 1 processing, 2 sent,
 * 3 failed.
 */
public class SendSmsTask {
    private String id;
    private int status;
    private String conversationId;
    private String body;
    private String createdBy;
    private long utcCreateDate;
    private boolean groupMMS;
    private long groupMMSThreadId;
    private List<String> toNumbers = new ArrayList<>();
    private List<SmsAttachment> attachments;

    public SendSmsTask() {
    }

    /**
     * Maps a task status to the status column of the phone's SMS store: new and processing are
     * pending, sent is complete, failed is failed, anything else is none.
     */
    public static int getSmsStatusFromTaskStatus(int taskStatus) {
        switch (taskStatus) {
            case 0:
            case 1:
                return Telephony.Sms.STATUS_PENDING;
            case 2:
                return Telephony.Sms.STATUS_COMPLETE;
            case 3:
                return Telephony.Sms.STATUS_FAILED;
            default:
                return Telephony.Sms.STATUS_NONE;
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public long getUtcCreateDate() {
        return utcCreateDate;
    }

    public void setUtcCreateDate(long utcCreateDate) {
        this.utcCreateDate = utcCreateDate;
    }

    public boolean isGroupMMS() {
        return groupMMS;
    }

    public void setGroupMMS(boolean groupMMS) {
        this.groupMMS = groupMMS;
    }

    public long getGroupMMSThreadId() {
        return groupMMSThreadId;
    }

    public void setGroupMMSThreadId(long groupMMSThreadId) {
        this.groupMMSThreadId = groupMMSThreadId;
    }

    public List<String> getToNumbers() {
        return toNumbers;
    }

    public void setToNumbers(List<String> toNumbers) {
        this.toNumbers = toNumbers;
    }

    /**
     * Null when the task carries no attachments.
     */
    public List<SmsAttachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<SmsAttachment> attachments) {
        this.attachments = attachments;
    }
}
