package com.ixnenex.droidutils.aws;

import android.os.Bundle;

/**
 * Sticky EventBus event posted by MDRSS3Utils once an upload has finished. Status 1 means the
 * file was uploaded.
 */
public class MDRS3UploadEvent {

    private int status;
    private Bundle notificationBundle;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Bundle getNotificationBundle() {
        return notificationBundle;
    }

    public void setNotificationBundle(Bundle notificationBundle) {
        this.notificationBundle = notificationBundle;
    }
}
