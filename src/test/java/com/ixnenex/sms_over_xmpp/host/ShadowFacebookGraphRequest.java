package com.ixnenex.sms_over_xmpp.host;

import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.HttpURLConnection;

/**
 * Host part: Facebook's Graph API is not reachable from the host. Every batch the Facebook SDK
 * sends (app settings, gatekeepers, app events) fails before a connection is opened, and the SDK
 * hands its callers the error responses it makes for a failed connection.
 */
@Implements(GraphRequest.class)
public class ShadowFacebookGraphRequest {

    @Implementation
    protected static HttpURLConnection toHttpConnection(GraphRequestBatch requests) {
        throw new FacebookException("Facebook's Graph API is not reachable from the host");
    }
}
