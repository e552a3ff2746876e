package com.ixnenex.droidutils.phone.mms.klinker;

import java.util.ArrayList;

/**
 * One outgoing MMS: recipients, text and the MMS settings to send it with. images, media,
 * mediaMimeType and subject have no setters and stay null, so only text is sent.
 */
public class MMSMessage {

    private String[] addresses = new String[0];
    private String text;
    private ArrayList<byte[]> images;
    private byte[] media;
    private String mediaMimeType;
    private String subject;
    private Settings mmsSettings;

    public MMSMessage() {
    }

    /**
     * Makes the one given address the only recipient.
     */
    public void setAddress(String address) {
        this.addresses = new String[] { address };
    }

    public String[] getAddresses() {
        return addresses;
    }

    public void setAddresses(String[] addresses) {
        this.addresses = addresses;
    }

    /**
     * May be null.
     */
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public ArrayList<byte[]> getImages() {
        return images;
    }

    public byte[] getMedia() {
        return media;
    }

    public String getMediaMimeType() {
        return mediaMimeType;
    }

    public String getSubject() {
        return subject;
    }

    public Settings getMmsSettings() {
        return mmsSettings;
    }

    public void setMmsSettings(Settings mmsSettings) {
        this.mmsSettings = mmsSettings;
    }
}
