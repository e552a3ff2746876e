package com.ixnenex.droidutils.phone;

/**
 * One MMS attachment. content holds the bytes while the message is on the phone; the copy in the
 * database carries only the blob key it is uploaded under. status 0 means not uploaded yet, 1
 * uploaded.
 */
public class SmsAttachment {

    private String id;
    private String blobKey;
    private String contentType;
    private int status;
    private String statusDetails;
    private byte[] content;

    public SmsAttachment() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBlobKey() {
        return blobKey;
    }

    public void setBlobKey(String blobKey) {
        this.blobKey = blobKey;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getStatusDetails() {
        return statusDetails;
    }

    public void setStatusDetails(String statusDetails) {
        this.statusDetails = statusDetails;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }
}
