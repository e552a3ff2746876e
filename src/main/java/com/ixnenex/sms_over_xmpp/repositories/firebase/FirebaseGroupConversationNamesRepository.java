/*
 * Keeps custom names for group conversations in the Firebase database under
 * group_conversation_names, one string per conversation id for the signed-in user. Writes, deletes
 * and the existence check each run as a job on SingleExecutorService and return a Future. The
 * existence check blocks its job on a ResultAwaiter until Firebase answers or
 * REQUEST_TIMEOUT_SECONDS pass.
 */
package com.ixnenex.sms_over_xmpp.repositories.firebase;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.ResultAwaiter;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.threading.SingleExecutorService;
import com.ixnenex.sms_over_xmpp.repositories.GroupConversationNamesRepository;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class FirebaseGroupConversationNamesRepository implements GroupConversationNamesRepository {

    private static final String TAG = FirebaseGroupConversationNamesRepository.class.getSimpleName();
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);

    @Override
    public Future saveGroupConversationName(final String id, final String name) {
        // The username is read when the call is made. The write is issued without waiting for the
        // server, so the Future may finish before the name is stored remotely.
        final String username = MDRSAuthPreferences.Instance.getUserName();

        Callable callable = new Callable() {
            @Override
            public Object call() throws Exception {

                FirebaseClient.Instance.getFirebaseRef().child("group_conversation_names").child("desksms").child(username).child(id).setValue(name);
                return null;
            }
        };

        return SingleExecutorService.Instance.submit(callable);
    }

    @Override
    public Future deleteGroupConversationNames(final String appname, final String username) {
        Callable callable = new Callable() {
            @Override
            public Object call() throws Exception {
                // Removes every group name of that user under the given app name, not a single id.
                FirebaseClient.Instance.getFirebaseRef().child("group_conversation_names").child(appname).child(username).removeValue();

                return null;
            }
        };

        return SingleExecutorService.Instance.submit(callable);
    }

    /**
     * Tells only whether any value is stored for the id, whatever the name is. A read error or
     * timeout comes back as an exception from the Future rather than as false.
     */
    @Override
    public Future<Boolean> groupConversationNameExists(final String id) {
        final String username = MDRSAuthPreferences.Instance.getUserName();

        Callable<Boolean> callable = new Callable<Boolean>() {

            @Override
            public Boolean call() throws Exception {
                final ResultAwaiter<Boolean> resultAwaiter = new ResultAwaiter();
                resultAwaiter.setTimeoutSeconds(FirebaseClient.REQUEST_TIMEOUT_SECONDS);

                // A single-value read answers once and then detaches, so no listener stays
                // registered after the check.
                FirebaseClient.Instance.getFirebaseRef().child("group_conversation_names").child("desksms").child(username).child(id).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Errors are caught so the awaiter fails at once instead of waiting out
                        // the 30-second timeout.
                        try {
                            Boolean result = dataSnapshot.exists();
                            resultAwaiter.setResult(result);
                        } catch (Exception ex) {
                            logger.e(ex);
                            resultAwaiter.setException(ex);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        logger.e(databaseError.toException());
                        resultAwaiter.setException(databaseError.toException());
                    }
                });

                // Rethrows the failure set in onCancelled or onDataChange, which the Future then
                // reports to the caller.
                return resultAwaiter.awaitResult();
            }
        };

        return SingleExecutorService.Instance.submit(callable);
    }

}
