/*
 * Reads, watches and updates the current user's XmppUserInfo record at xmpp_user_info under a
 * fixed app segment, with the user name taken from MDRSAuthPreferences at each call. getUserInfo
 * runs a one-time read on SingleExecutorService and blocks on a ResultAwaiter.
 * registerUserInfoListener delivers each new value to a UserInfoListener, and addUserInfo merges a
 * single field into the record from the calling thread.
 */
package com.ixnenex.sms_over_xmpp.repositories.firebase;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.ResultAwaiter;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.threading.SingleExecutorService;
import com.ixnenex.sms_over_xmpp.models.XmppUserInfo;
import com.ixnenex.sms_over_xmpp.repositories.UserInfoListener;
import com.ixnenex.sms_over_xmpp.repositories.XmppUserInfoRepository;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class FirebaseXmppUserInfoRepository implements XmppUserInfoRepository {
    private static final String TAG = "FirebaseXmppUserInfoRepository";
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);

    @Override
    public Future<XmppUserInfo> getUserInfo() {
        final String username = MDRSAuthPreferences.Instance.getUserName();
        Callable<XmppUserInfo> callable = new Callable<XmppUserInfo>() {
            @Override
            public XmppUserInfo call() throws Exception {
                final ResultAwaiter<XmppUserInfo> resultAwaiter = new ResultAwaiter<>();
                resultAwaiter.setTimeoutSeconds(FirebaseClient.REQUEST_TIMEOUT_SECONDS);
                FirebaseClient.Instance.getFirebaseRef().child("xmpp_user_info")
                        .child("desksms")
                        .child(username)
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot snapshot) {
                                try {
                                    // A missing node converts to null. Data that does not fit
                                    // XmppUserInfo throws here, and the catch fails the Future
                                    // instead of leaving the awaiter waiting until it times out.
                                    XmppUserInfo userInfo = snapshot.getValue(XmppUserInfo.class);
                                    resultAwaiter.setResult(userInfo);
                                } catch (Exception ex) {
                                    logger.e(ex);
                                    resultAwaiter.setException(ex);
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                // Every cancellation, permission denied included, is logged and
                                // fails the Future, unlike the listener below, which ignores
                                // permission errors.
                                logger.e(databaseError.toException());
                                resultAwaiter.setException(databaseError.toException());
                            }
                        });
                return resultAwaiter.awaitResult();
            }
        };
        return SingleExecutorService.Instance.submit(callable);
    }

    @Override
    public String registerUserInfoListener(final UserInfoListener listener) {
        final String userName = MDRSAuthPreferences.Instance.getUserName();
        // A value listener fires once with the current record at registration, and again after
        // each change anywhere under the node.
        ValueEventListener onUserInfoListener = new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                try {
                    // A conversion failure is only logged, so the listener misses that value. A
                    // deleted node reaches the listener as null.
                    XmppUserInfo userInfo = snapshot.getValue(XmppUserInfo.class);
                    listener.onNewUserInfo(userInfo);
                } catch (Exception ex) {
                    logger.e(ex);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if (databaseError.getCode() != DatabaseError.PERMISSION_DENIED) {
                    logger.d(databaseError.toException());
                }
            }
        };

        DatabaseReference query = FirebaseClient.Instance
                .getFirebaseRef()
                .child("xmpp_user_info")
                .child("desksms")
                .child(userName);

        return FirebaseClient.Instance.registerListener(query, onUserInfoListener);
    }

    @Override
    public void unregisterUserInfoListener(String listenerId) {
        FirebaseClient.Instance.unregisterListener(listenerId);
    }

    @Override
    public void addUserInfo(String key, Object value) {
        // Runs directly on the calling thread and returns nothing, so the caller cannot wait for
        // or detect the write's outcome.
        final String userName = MDRSAuthPreferences.Instance.getUserName();

        Map<String, Object> childUpdates = new HashMap<>();
        // updateChildren replaces only this key and leaves the record's other fields as they are;
        // a key containing slashes addresses a deeper path.
        childUpdates.put(key, value);

        FirebaseClient.Instance.getFirebaseRef()
                .child("xmpp_user_info")
                .child("desksms")
                .child(userName)
                .updateChildren(childUpdates);
    }
}
