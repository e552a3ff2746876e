package com.ixnenex.droidutils.api.mdrscommons;

/**
 * Body type of MDRSCommonsApi.sendPushMessage. Nothing builds one.
 */
public class PushMessage {
}
