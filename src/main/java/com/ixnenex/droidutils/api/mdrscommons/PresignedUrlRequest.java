/*
 * Describes the presigned URL wanted from the server: object key, operation, content type,
 * lifetime and whether the object is public. The class holds values only; MDRSS3Utils fills one in
 * for uploads with the put operation.
 */
package com.ixnenex.droidutils.api.mdrscommons;

import com.google.gson.annotations.SerializedName;

public class PresignedUrlRequest {
    public static final String OPERATION_GET_OBJECT = "getObject";
    public static final String OPERATION_PUT_OBJECT = "putObject";
    public static final String OPERATION_DELETE_OBJECT = "deleteObject";

    /**
     * public is a Java keyword, so the field is named _public, and SerializedName maps it to the
     * JSON key "public".
     */
    @SerializedName("public")
    private boolean       _public;
    private String blobKey;
    /**
     * A lifetime in seconds; MDRSS3Utils sets 86400, which is one day.
     */
    private int    expiresSeconds;
    private String contentType;
    /**
     * Expected to hold one of the three OPERATION_ constants, but setOperation accepts any string.
     */
    private String operation;

    public boolean is_public() {
        return _public;
    }

    public void set_public(boolean _public) {
        this._public = _public;
    }

    public String getBlobKey() {
        return blobKey;
    }

    public void setBlobKey(String blobKey) {
        this.blobKey = blobKey;
    }

    public int getExpiresSeconds() {
        return expiresSeconds;
    }

    public void setExpiresSeconds(int expiresSeconds) {
        this.expiresSeconds = expiresSeconds;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }
}
