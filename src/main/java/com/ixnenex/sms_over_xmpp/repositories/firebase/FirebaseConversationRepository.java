/*
 * Stores conversations under conversations/appname/username/C plus the lowercased id, and reads
 * them back for the signed-in user under the desksms app name. Each public call queues a job on
 * SingleExecutorService and returns its Future. getConversation first reads through a transaction
 * that writes the data back unchanged, so the result resolves against the server. If that fails or
 * times out, it falls back to a one-shot value read that the persisted local cache can answer.
 * Reads wait on a ResultAwaiter capped at REQUEST_TIMEOUT_SECONDS, so a missing answer reaches the
 * caller as an exception from the Future.
 */
package com.ixnenex.sms_over_xmpp.repositories.firebase;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.ResultAwaiter;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.phone.Conversation;
import com.ixnenex.droidutils.threading.SingleExecutorService;
import com.ixnenex.sms_over_xmpp.repositories.ConversationRepository;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class FirebaseConversationRepository implements ConversationRepository {

    private static final String TAG = FirebaseConversationRepository.class.getSimpleName();
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);

    @Override
    public Future saveConversation(final String appname, final String username, final Conversation conversation) {
        // Saved keys are "C" plus the lowercased id; the reads below lowercase the id they are given
        // as well.
        final String conversationId = conversation.getId().toLowerCase();
        final Map conversationMap = conversation.getConversationMap();

        Callable callable = new Callable() {
            @Override
            public Object call() throws Exception {
                // The last message's date is passed as the node's priority, so a priority-ordered
                // query lists conversations by latest activity. getLastMessage is evaluated when
                // the job runs, not when it is queued.
                FirebaseClient.Instance.getFirebaseRef().child("conversations").child(appname).child(username).child("C" + conversationId).setValue(conversationMap, conversation.getLastMessage().getDate());
                return null;
            }
        };

        return SingleExecutorService.Instance.submit(callable);
    }

    @Override
    public Future deleteConversations(final String appname, final String username) {
        Callable callable = new Callable() {
            @Override
            public Object call() throws Exception {
                // Deletes every conversation of that user under the given app name at once.
                FirebaseClient.Instance.getFirebaseRef().child("conversations").child(appname).child(username).removeValue();

                return null;
            }
        };

        return SingleExecutorService.Instance.submit(callable);
    }

    @Override
    public Future<Conversation> getConversation(final String conversationId) {
        final String username = MDRSAuthPreferences.Instance.getUserName();

        Callable<Conversation> callable = new Callable<Conversation>() {
            @Override
            public Conversation call() throws Exception {
                try {
                    // get() blocks this executor thread until the transaction job finishes on its
                    // own thread; any failure, including an awaiter timeout wrapped in an
                    // ExecutionException, leads to the fallback read.
                    return getConversationWithTransaction(conversationId).get();
                } catch (Exception ex) {
                    logger.e(new Exception("exception getting conversation with transaction, falling back to offline conversation: " + ex));

                    final ResultAwaiter<Conversation> resultAwaiter = new ResultAwaiter();

                    resultAwaiter.setTimeoutSeconds(FirebaseClient.REQUEST_TIMEOUT_SECONDS);
                    // Same path as the transaction: an id "ABC" reads key "Cabc", and
                    // String.valueOf turns a null id into "Cnull" rather than throwing.
                    FirebaseClient.Instance.getFirebaseRef().child("conversations").child("desksms").child(username).child("C" + String.valueOf(conversationId).toLowerCase()).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // A missing node gives a null conversation rather than an exception,
                            // so callers must handle an absent result.
                            Conversation conversation = dataSnapshot.getValue() != null ? Conversation.fromMap((HashMap) dataSnapshot.getValue()) : null;
                            resultAwaiter.setResult(conversation);
                        }

                        @Override
                        public void onCancelled(DatabaseError firebaseError) {
                            DatabaseException ex = firebaseError.toException();
                            logger.e(ex);
                            resultAwaiter.setException(ex);
                        }
                    });

                    return resultAwaiter.awaitResult();
                }

            }
        };

        return SingleExecutorService.Instance.submit(callable);
    }

    /**
     * Returns the conversation as the server holds it: the handler leaves the data unchanged, and
     * onComplete receives the committed snapshot.
     */
    private Future<Conversation> getConversationWithTransaction(final String conversationId) {
        final String username = MDRSAuthPreferences.Instance.getUserName();

        Callable<Conversation> callable = new Callable<Conversation>() {
            @Override
            public Conversation call() throws Exception {
                final ResultAwaiter<Conversation> resultAwaiter = new ResultAwaiter();
                resultAwaiter.setTimeoutSeconds(FirebaseClient.REQUEST_TIMEOUT_SECONDS);
                FirebaseClient.Instance.getFirebaseRef().child("conversations").child("desksms").child(username).child("C" + String.valueOf(conversationId).toLowerCase()).runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData mutableData) {
                        // When the local cache has no value, mutableData starts empty; Firebase
                        // reruns the handler with the server value if the first guess does not
                        // match, so the read still reflects the server.
                        return Transaction.success(mutableData);
                    }

                    @Override
                    public void onComplete(DatabaseError firebaseError, boolean success, DataSnapshot dataSnapshot) {
                        if (firebaseError != null) {
                            DatabaseException ex = firebaseError.toException();
                            logger.e(ex);
                            resultAwaiter.setException(ex);
                        } else {
                            Conversation conversation = dataSnapshot.getValue() != null ? Conversation.fromMap((HashMap) dataSnapshot.getValue()) : null;
                            resultAwaiter.setResult(conversation);
                        }
                    }
                });

                return resultAwaiter.awaitResult();
            }
        };

        // own executor: getConversation blocks on this result while running on SingleExecutorService.
        // It is shut down at once, so its thread ends after this one task.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<Conversation> future = executor.submit(callable);
        executor.shutdown();
        return future;
    }

    /**
     * Reads only lastMessage/date rather than the whole conversation; the Future yields null when
     * the conversation or its date is missing.
     */
    @Override
    public Future<Long> getConversationLastMessageDate(final String conversationId) {
        final String username = MDRSAuthPreferences.Instance.getUserName();

        Callable<Long> callable = new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                final ResultAwaiter<Long> resultAwaiter = new ResultAwaiter();
                resultAwaiter.setTimeoutSeconds(FirebaseClient.REQUEST_TIMEOUT_SECONDS);
                FirebaseClient.Instance.getFirebaseRef().child("conversations").child("desksms")
                        .child(username).child("C" + String.valueOf(conversationId).toLowerCase()).child("lastMessage").child("date").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Long result = dataSnapshot.getValue(Long.class);
                        resultAwaiter.setResult(result);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        DatabaseException ex = databaseError.toException();
                        logger.e(ex);
                        resultAwaiter.setException(ex);
                    }
                });

                return resultAwaiter.awaitResult();
            }
        };

        return SingleExecutorService.Instance.submit(callable);
    }

}
