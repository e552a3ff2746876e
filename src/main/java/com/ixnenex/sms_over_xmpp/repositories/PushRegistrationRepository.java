package com.ixnenex.sms_over_xmpp.repositories;

import com.ixnenex.droidutils.api.mdrscommons.PushRegistration;
import com.ixnenex.sms_over_xmpp.repositories.firebase.FirebasePushRegistrationRepository;

import java.util.List;
import java.util.concurrent.Future;

public interface PushRegistrationRepository {
    /**
     * A single shared FirebasePushRegistrationRepository.
     */
    PushRegistrationRepository Instance = new FirebasePushRegistrationRepository();

    /**
     * Registrations are scoped by app and user name; save and delete take the same pair.
     */
    public Future<List<PushRegistration>> getPushRegistrations(String appName, String userName);
    public Future savePushRegistration(String appName, String userName, PushRegistration pushRegistration);
    public Future deletePushRegistration(String appName, String userName, String pushRegistrationId);
}
