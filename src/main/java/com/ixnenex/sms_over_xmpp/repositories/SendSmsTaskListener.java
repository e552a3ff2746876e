package com.ixnenex.sms_over_xmpp.repositories;

import com.ixnenex.sms_over_xmpp.models.SendSmsTask;

/**
 * Told about send SMS tasks that arrive with status 0.
 */
public interface SendSmsTaskListener {
    void onNewSendSmsTask(SendSmsTask sendSmsTask);
    void onNewSendSmsTaskError(Exception e);
}
