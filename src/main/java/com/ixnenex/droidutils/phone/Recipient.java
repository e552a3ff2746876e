package com.ixnenex.droidutils.phone;

import java.util.Map;

/**
 * One participant of a conversation: the normalized number and the matching contact id, if any.
 * Stored in the database as a bean, so the map form has the keys "number" and "contactId".
 */
public class Recipient {

    private String number;
    private String contactId;

    public Recipient() {
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * Null when the number matches no contact.
     */
    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    /**
     * Inverse of the bean form written to the database. Missing keys stay null.
     */
    public static Recipient fromMap(Map<String, Object> map) {
        Recipient recipient = new Recipient();
        recipient.number = (String) map.get("number");
        recipient.contactId = (String) map.get("contactId");
        return recipient;
    }
}
