/*
 * Reacts to a new push token by running the inherited handler, making sure the Firebase client is
 * initialized, and then saving the token through PushRegistrationProvider.
 */
package com.ixnenex.sms_over_xmpp.services;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.sms_over_xmpp.core.PushRegistrationProvider;
import com.ixnenex.sms_over_xmpp.repositories.firebase.FirebaseClient;

public class MyFirebaseInstanceIDService extends MyFirebaseMessagingService {

    private static final String TAG = MyFirebaseInstanceIDService.class.getSimpleName();
    private static final Logger logger= AppDelegateBase.getInstance().getLogger(TAG);
    public MyFirebaseInstanceIDService() {
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        FirebaseClient.Instance.ensureInitialized();
        // send it to server
        try {
            PushRegistrationProvider.savePushRegistration(token);
        } catch (Exception e) {
            logger.e(e);
        }
    }
}
