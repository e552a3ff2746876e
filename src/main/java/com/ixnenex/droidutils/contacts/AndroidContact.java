package com.ixnenex.droidutils.contacts;

import java.io.Serializable;

/**
 * A contact row read from the phone's contacts: either a phone number or an e-mail address of a
 * contact, with the checked state of a picker list. Serializable so lists of contacts can be sent
 * to services as intent extras.
 */
public class AndroidContact implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String email;
    private String emailDisplayName;
    private String phoneNumber;
    private String phoneNumberLabel;
    private String pictureThumbnailUri;
    private String pictureUploadKey;
    private boolean checked;

    public AndroidContact() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmailDisplayName() {
        return emailDisplayName;
    }

    public void setEmailDisplayName(String emailDisplayName) {
        this.emailDisplayName = emailDisplayName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumberLabel() {
        return phoneNumberLabel;
    }

    public void setPhoneNumberLabel(String phoneNumberLabel) {
        this.phoneNumberLabel = phoneNumberLabel;
    }

    /**
     * Null when the contact has no picture.
     */
    public String getPictureThumbnailUri() {
        return pictureThumbnailUri;
    }

    public void setPictureThumbnailUri(String pictureThumbnailUri) {
        this.pictureThumbnailUri = pictureThumbnailUri;
    }

    /**
     * Key the picture is uploaded under; null when the contact has no picture.
     */
    public String getPictureUploadKey() {
        return pictureUploadKey;
    }

    public void setPictureUploadKey(String pictureUploadKey) {
        this.pictureUploadKey = pictureUploadKey;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void toggle() {
        checked = !checked;
    }
}
