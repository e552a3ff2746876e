/*
 * Mutable record of a contact id plus two picture flags, one saying the contact has a picture and
 * one saying it was synced; both flags start false until set.
 */
package com.ixnenex.sms_over_xmpp.models;

public class SyncedContact {
    private String contactId;
    private boolean hasPicture;
    private boolean pictureSynced;

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public boolean isHasPicture() {
        return hasPicture;
    }

    public void setHasPicture(boolean hasPicture) {
        this.hasPicture = hasPicture;
    }

    public boolean isPictureSynced() {
        return pictureSynced;
    }

    public void setPictureSynced(boolean pictureSynced) {
        this.pictureSynced = pictureSynced;
    }
}
