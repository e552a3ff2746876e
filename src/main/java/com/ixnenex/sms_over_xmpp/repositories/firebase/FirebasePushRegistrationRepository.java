/*
 * Keeps a user's push registrations under push_registrations/app/user, one child per registration
 * id. Saving and deleting are queued on SingleExecutorService and return a Future that completes
 * once the database call has been issued. Listing the registrations blocks its worker thread on a
 * ResultAwaiter until the one-time value callback fires or the request timeout ends the wait.
 */
package com.ixnenex.sms_over_xmpp.repositories.firebase;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.ixnenex.droidutils.ResultAwaiter;
import com.ixnenex.droidutils.api.mdrscommons.PushRegistration;
import com.ixnenex.droidutils.threading.SingleExecutorService;
import com.ixnenex.sms_over_xmpp.repositories.PushRegistrationRepository;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class FirebasePushRegistrationRepository implements PushRegistrationRepository {
    @Override
    public Future savePushRegistration(final String appname, final String username, final PushRegistration pushRegistration) {
        Callable callable = new Callable() {
            @Override
            public Object call() throws Exception {
                // The whole PushRegistration object is serialized at a key equal to its id, so
                // saving again with the same id replaces the earlier entry.
                FirebaseClient.Instance
                        .getFirebaseRef()
                        .child("push_registrations")
                        .child(appname)
                        .child(username)
                        .child(pushRegistration.getId())
                        .setValue(pushRegistration);
                return null;
            }
        };
        return SingleExecutorService.Instance.submit(callable);
    }

    @Override
    public Future deletePushRegistration(final String appName, final String userName, final String pushRegistrationId) {
        Callable callable = new Callable() {
            @Override
            public Object call() throws Exception {
                FirebaseClient.Instance
                        .getFirebaseRef()
                        .child("push_registrations")
                        .child(appName)
                        .child(userName)
                        .child(pushRegistrationId)
                        .removeValue();
                return null;
            }
        };
        return SingleExecutorService.Instance.submit(callable);
    }

    @Override
    public Future<List<PushRegistration>> getPushRegistrations(final String appName, final String userName) {
        Callable<List<PushRegistration>> callable = new Callable<List<PushRegistration>>() {
            @Override
            public List<PushRegistration> call() throws Exception {
                final ResultAwaiter<List<PushRegistration>> resultAwaiter = new ResultAwaiter<>();
                resultAwaiter.setTimeoutSeconds(FirebaseClient.REQUEST_TIMEOUT_SECONDS);
                FirebaseClient.Instance
                        .getFirebaseRef()
                        .child("push_registrations")
                        .child(appName)
                        .child(userName)
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot snapshot) {
                                // Each child becomes one PushRegistration, in the snapshot's child
                                // order. A user with no registrations gets an empty list rather
                                // than an error.
                                List<PushRegistration> result = FirebaseUtils.getList(snapshot, PushRegistration.class);
                                resultAwaiter.setResult(result);
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                // Any cancellation, including permission denied, fails the Future.
                                // It is not logged here and is not turned into an empty list.
                                resultAwaiter.setException(databaseError.toException());
                            }
                        });
                return resultAwaiter.awaitResult();
            }
        };
        // Submitted to a new single-thread executor of its own rather than to
        // SingleExecutorService, so this blocking read has a thread to itself. It is shut down at
        // once, so its thread ends after this one task.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<List<PushRegistration>> future = executor.submit(callable);
        executor.shutdown();
        return future;
    }
}
