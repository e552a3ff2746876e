/*
 * Tracks whether the logged-in user has any data under xmpp_online_users for the fixed app
 * segment, and treats a non-empty node as online. isUserOnline does a one-time read on
 * SingleExecutorService and blocks there on a ResultAwaiter. registerUserOnlineStatusListener
 * watches the node's children and reports changes through a private single-thread executor. A
 * removed child does not report offline directly; the handler calls isUserOnline and waits on it,
 * because other children may remain.
 */
package com.ixnenex.sms_over_xmpp.repositories.firebase;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.ResultAwaiter;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.threading.SingleExecutorService;
import com.ixnenex.sms_over_xmpp.repositories.XmppOnlineUsersRepository;
import com.ixnenex.sms_over_xmpp.repositories.XmppUserOnlineStatusListener;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class FirebaseXmppOnlineUsersRepository implements XmppOnlineUsersRepository {
    private static final String TAG = "FirebaseXmppOnlineUsersRepository";
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);

    /**
     * Runs listener callbacks one at a time, in event order. It is also the thread where the
     * removal handler blocks on isUserOnline's Future.
     */
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    @Override
    public Future<Boolean> isUserOnline() {
        final String username = MDRSAuthPreferences.Instance.getUserName();
        Callable<Boolean> callable = new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                final ResultAwaiter<Boolean> resultAwaiter = new ResultAwaiter<>();
                resultAwaiter.setTimeoutSeconds(FirebaseClient.REQUEST_TIMEOUT_SECONDS);
                FirebaseClient.Instance.getFirebaseRef().child("xmpp_online_users")
                        .child("desksms")
                        .child(username)
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot snapshot) {
                                // Any value at all, even a single child, counts as online; an
                                // absent node yields false.
                                if (snapshot.getValue() != null) {
                                    resultAwaiter.setResult(true);
                                } else {
                                    resultAwaiter.setResult(false);
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                // Only codes other than permission denied fail the Future.
                                if (databaseError.getCode() != DatabaseError.PERMISSION_DENIED) {
                                    logger.e(databaseError.toException());
                                    resultAwaiter.setException(databaseError.toException());
                                } else {
                                    logger.d("intentionally returning false since it's a permission error.");
                                    resultAwaiter.setResult(false);
                                }
                            }
                        });
                return resultAwaiter.awaitResult();
            }
        };
        return SingleExecutorService.Instance.submit(callable);
    }

    @Override
    public String registerUserOnlineStatusListener(final XmppUserOnlineStatusListener listener) {
        final String userName = MDRSAuthPreferences.Instance.getUserName();

        ChildEventListener onlineStatusListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                // Each added child reports true, so a user whose node has two children at
                // registration receives true twice.
                mExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        listener.onXmppUserOnlineStatusChanged(true);
                    }
                });
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) {

            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
                mExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // even if the 'snapshot' has been removed the user may be online from another resource.
                            Boolean isOnline = isUserOnline().get();
                            if (!isOnline) {
                                listener.onXmppUserOnlineStatusChanged(false);
                            }
                        } catch (Exception ex) {
                            // A failed check is only logged, so no false is sent to the listener
                            // in that case.
                            logger.e(ex);
                        }
                    }
                });
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Permission-denied cancellations are dropped silently, and other errors are only
                // logged at debug level. In neither case is the listener told.
                if (databaseError.getCode() != DatabaseError.PERMISSION_DENIED) {
                    logger.d(databaseError.toException());
                }
            }
        };

        DatabaseReference query = FirebaseClient.Instance
                .getFirebaseRef()
                .child("xmpp_online_users")
                .child("desksms")
                .child(userName);

        // The returned id is the handle to pass to unregisterUserOnlineStatusListener.
        return FirebaseClient.Instance.registerListener(query, onlineStatusListener);
    }

    @Override
    public void unregisterUserOnlineStatusListener(String listenerId) {
        FirebaseClient.Instance.unregisterListener(listenerId);
    }
}
