/*
 * Plain data holder pairing an object id with a mapped id, tagged by an integer type drawn from
 * the four MAPPING_TYPE constants; fill it with the setters after the no-argument constructor, or
 * set everything at once with the three-argument constructor.
 */
package com.ixnenex.sms_over_xmpp.models;

public class KeyMapping {
    public static final int MAPPING_TYPE_SMS_ID = 0;
    public static final int MAPPING_TYPE_THREAD_ID = 1;
    public static final int MAPPING_TYPE_MESSAGE_DATE = 2;
    public static final int MAPPING_TYPE_SYNCED_SMS = 3;

    private String objectId;
    private String mappedId;
    /**
     * Nothing here checks that the value is one of the constants above, and the no-argument
     * constructor leaves it 0, which equals MAPPING_TYPE_SMS_ID.
     */
    private int mappingType;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getMappedId() {
        return mappedId;
    }

    public void setMappedId(String mappedId) {
        this.mappedId = mappedId;
    }

    public int getMappingType() {
        return mappingType;
    }

    public void setMappingType(int mappingType) {
        this.mappingType = mappingType;
    }

    public KeyMapping() {
    }

    public KeyMapping(String objectId, String mappedId, int mappingType) {
        this.objectId = objectId;
        this.mappedId = mappedId;
        this.mappingType = mappingType;
    }
}
