/*
 * Keeps this phone's push registration on the server in step with a registration id stored in
 * local preferences. Both methods lock one shared object, so a save and a delete cannot
 * interleave, and each blocks on the repository futures before it returns. The save reuses the
 * stored server id when there is one, so repeated saves update one record, and stores the id only
 * after the server write succeeds. The delete removes every device-type-0 registration the server
 * lists for the user, then clears the stored id so the next save starts a new record.
 */
package com.ixnenex.sms_over_xmpp.core;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.api.mdrscommons.PushRegistration;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.sms_over_xmpp.repositories.PushRegistrationRepository;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

public class PushRegistrationProvider {

    private static final String TAG = PushRegistrationProvider.class.getSimpleName();
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);
    /**
     * Lock shared by both methods, making a save and a delete run one after the other.
     */
    private static final Object syncObject = new Object();

    public static void savePushRegistration(String token) throws ExecutionException, InterruptedException {
        synchronized (syncObject){
            String username = MDRSAuthPreferences.Instance.getUserName();
            // A blank token or a signed-out user returns before anything is sent or stored.
            if(StringUtils.isBlank(token)){
                logger.d("token is null, returning");
                return;
            }
            if(!MDRSAuthPreferences.Instance.isAuthenticated()){
                logger.d("user is not authenticated, returning.");
                return;
            }
            PushRegistration pr = new PushRegistration();
            // Device type 0 is the value deletePhonePushRegistrations filters on, so registrations
            // saved here are the ones it removes.
            pr.setDeviceType(0);
            pr.setProvider("google_cloud_messaging");
            pr.setToken(token);
            String serverPushId = LocalPreferences.Instance.getServerPushRegistrationId();
            if (!StringUtils.isBlank(serverPushId)) {
                pr.setId(serverPushId);
            } else {
                pr.setId(UUID.randomUUID().toString());
            }
            // get() blocks until the server write finishes; if it fails the exception propagates
            // and the stored id below is left unchanged.
            PushRegistrationRepository.Instance.savePushRegistration("desksms", username, pr).get();
            LocalPreferences.Instance.setServerPushRegistrationID(pr.getId());
        }

    }

    public static void deletePhonePushRegistrations() throws ExecutionException, InterruptedException {
        synchronized (syncObject){
            if(MDRSAuthPreferences.Instance.isAuthenticated() == false){
                logger.d("user is not authenticated, returning..");
                return;
            }
            String username = MDRSAuthPreferences.Instance.getUserName();
            List<PushRegistration> list = PushRegistrationRepository.Instance.getPushRegistrations("desksms", username).get();
            for(PushRegistration pr : list){
                // Registrations with any other device type are left on the server.
                if(pr.getDeviceType() == 0){
                    PushRegistrationRepository.Instance.deletePushRegistration("desksms", username, pr.getId()).get();
                }
            }
            // Reached only if every delete succeeded; a failure propagates and keeps the old
            // stored id.
            LocalPreferences.Instance.setServerPushRegistrationID(null);
        }

    }
}
