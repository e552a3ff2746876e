/*
 * Stores SMS messages, conversation index entries and send-SMS task records in the Firebase
 * Realtime Database, under paths shaped like section/app/user/... Each read or write is wrapped in
 * a Callable and submitted to SingleExecutorService, so callers get a Future instead of blocking.
 * The task read and the attachment update block that worker thread on a ResultAwaiter until a
 * database callback fills it in. Pending send tasks reach callers through a query listener whose
 * callbacks are relayed on this class's own single-thread executor.
 */
package com.ixnenex.sms_over_xmpp.repositories.firebase;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.ResultAwaiter;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.phone.Sms;
import com.ixnenex.droidutils.threading.SingleExecutorService;
import com.ixnenex.sms_over_xmpp.models.SendSmsTask;
import com.ixnenex.sms_over_xmpp.repositories.MessageRepository;
import com.ixnenex.sms_over_xmpp.repositories.SendSmsTaskListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class FirebaseMessageRepository implements MessageRepository {
    private static final String TAG = "FirebaseMessageRepository";
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);

    /**
     * One thread per repository instance, so SendSmsTaskListener callbacks run one at a time in
     * the order the database reported the tasks, and a slow listener does not hold up the
     * database's callback thread.
     */
    private ExecutorService smsTaskProcessorService = Executors.newSingleThreadExecutor();

    @Override
    public Future saveMessages(final String appname, final String username, final List<Sms> sms) {
        return null;
    }

    @Override
    public Future saveMessage(final String appname, final String username, final Sms sms) {
        // The map and the date key are built on the caller's thread before submitting. The write
        // lands at messages/app/user/<date>, one flat entry per timestamp, so two messages with
        // the same date replace each other.
        final Map smsMap = sms.getSmsMap();
        final String smsDate = String.valueOf(sms.getDate());
        Callable callable = new Callable() {
            @Override
            public Object call() throws Exception {
                FirebaseClient.Instance.getFirebaseRef().child("messages")
                        .child(appname)
                        .child(username)
                        .child(smsDate)
                        .setValue(smsMap);
                // The Future completes once setValue has been issued; the write's own success or
                // failure is not reported through it.
                return null;
            }
        };
        return SingleExecutorService.Instance.submit(callable);
    }

    @Override
    public Future saveConversationMessage(final String appname, final String username, final Sms message) {
        // Uses the conversation layout messages/app/user/C<threadId>/M<id>. For example, thread 12
        // and message 345 become .../C12/M345, the same node that updateMessageStatus and
        // updateMessageAttachmentStatus later modify.
        final Map smsMap = message.getSmsMap();
        Callable callable = new Callable() {
            @Override
            public Object call() throws Exception {
                // The second setValue argument is the Firebase priority, so the message date
                // becomes the entry's priority among its conversation's messages.
                FirebaseClient.Instance.getFirebaseRef().child("messages")
                        .child(appname)
                        .child(username)
                        .child("C" + message.getThreadId())
                        .child("M" + message.getId())
                        .setValue(smsMap, message.getDate());
                return null;
            }
        };
        return SingleExecutorService.Instance.submit(callable);
    }

    @Override
    public Future saveConversationMessageMap(final String appname, final String username, final String conversationId, final String messageDate) {
        Callable callable = new Callable() {
            @Override
            public Object call() throws Exception {
                // Writes the index entry
                // conversation_message_map/app/user/<conversationId>/<messageDate> = true. Saving
                // the same pair twice still leaves a single entry.
                FirebaseClient.Instance.getFirebaseRef().child("conversation_message_map")
                        .child(appname)
                        .child(username)
                        .child(conversationId)
                        .child(messageDate)
                        .setValue(true);
                return null;
            }
        };
        return SingleExecutorService.Instance.submit(callable);
    }

    @Override
    public Future deleteMessages(final String appname, final String username) {
        Callable callable = new Callable() {
            @Override
            public Object call() throws Exception {
                // Removes the user's whole messages subtree, both date-keyed and
                // conversation-keyed entries. The separate conversation_message_map index is
                // cleared only by deleteConversationMessageMap.
                FirebaseClient.Instance.getFirebaseRef().child("messages")
                        .child(appname)
                        .child(username)
                        .removeValue();
                return null;
            }
        };
        return SingleExecutorService.Instance.submit(callable);
    }

    @Override
    public Future deleteConversationMessageMap(final String appname, final String username) {
        Callable callable = new Callable() {
            @Override
            public Object call() throws Exception {
                FirebaseClient.Instance.getFirebaseRef().child("conversation_message_map")
                        .child(appname)
                        .child(username)
                        .removeValue();
                return null;
            }
        };
        return SingleExecutorService.Instance.submit(callable);
    }

    @Override
    public Future deleteSendSmsTasks(final String appname, final String username) {
        Callable callable = new Callable() {
            @Override
            public Object call() throws Exception {
                FirebaseClient.Instance.getFirebaseRef().child("send_sms_tasks")
                        .child(appname)
                        .child(username)
                        .removeValue();
                return null;
            }
        };
        return SingleExecutorService.Instance.submit(callable);
    }

    @Override
    public Future<SendSmsTask> getSendSmsTaskById(final String appName, final String userName, final String id) {
        Callable<SendSmsTask> callable = new Callable<SendSmsTask>() {
            @Override
            public SendSmsTask call() throws Exception {
                // Each call gets its own awaiter, and the timeout limits how long the worker
                // thread waits for onComplete.
                final ResultAwaiter<SendSmsTask> resultAwaiter = new ResultAwaiter<>();
                resultAwaiter.setTimeoutSeconds(FirebaseClient.REQUEST_TIMEOUT_SECONDS);
                FirebaseClient.Instance.getFirebaseRef().child("send_sms_tasks")
                        .child(appName)
                        .child(userName)
                        .child(id)
                        .runTransaction(new Transaction.Handler() {
                            @Override
                            public Transaction.Result doTransaction(MutableData mutableData) {
                                // The handler returns the data unchanged, so the transaction acts
                                // as a read of the task node; onComplete then receives its current
                                // snapshot.
                                return Transaction.success(mutableData);
                            }

                            @Override
                            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot snapshot) {
                                // The error is logged and also handed to the awaiter, so
                                // Future.get() fails with it instead of returning a task.
                                if (databaseError != null) {
                                    DatabaseException ex = databaseError.toException();
                                    logger.e(ex);
                                    resultAwaiter.setException(ex);
                                } else {
                                    // A task id with no data gives a null snapshot value, so the
                                    // Future yields null rather than failing.
                                    SendSmsTask sendSmsTask = snapshot.getValue(SendSmsTask.class);
                                    resultAwaiter.setResult(sendSmsTask);
                                }
                            }
                        });
                return resultAwaiter.awaitResult();
            }
        };
        return SingleExecutorService.Instance.submit(callable);
    }

    @Override
    public Future updateSendSmsTaskStatus(final String appname, final String username, final String id, final int status, final String statusDetails) {
        Callable callable = new Callable() {
            @Override
            public Object call() throws Exception {
                // updateChildren changes only status and statusDetails and leaves the other task
                // fields as they are. Setting status to anything but 0 also makes the task stop
                // matching the query in registerSendSmsTaskListener.
                final Map<String, Object> childUpdates = new HashMap<>();
                childUpdates.put("status", status);
                childUpdates.put("statusDetails", statusDetails);
                FirebaseClient.Instance.getFirebaseRef().child("send_sms_tasks")
                        .child(appname)
                        .child(username)
                        .child(id)
                        .updateChildren(childUpdates);
                return null;
            }
        };
        return SingleExecutorService.Instance.submit(callable);
    }

    @Override
    public Future deleteSendSmsTaskById(final String taskId) {
        // The user name is read from MDRSAuthPreferences when the method is called, not when the
        // task runs. Unlike deleteSendSmsTasks, the app segment is fixed rather than passed in.
        final String username = MDRSAuthPreferences.Instance.getUserName();
        Callable callable = new Callable() {
            @Override
            public Object call() throws Exception {
                FirebaseClient.Instance
                        .getFirebaseRef()
                        .child("send_sms_tasks")
                        .child("desksms")
                        .child(username)
                        .child(taskId)
                        .removeValue();
                return null;
            }
        };
        return SingleExecutorService.Instance.submit(callable);
    }

    @Override
    public Future deleteXmppResourceSyncInfo() {
        // Clears the current user's xmppresource_sync_info node under the same fixed app segment,
        // using the user name taken at call time.
        final String username = MDRSAuthPreferences.Instance.getUserName();
        Callable callable = new Callable() {
            @Override
            public Object call() throws Exception {
                FirebaseClient.Instance
                        .getFirebaseRef()
                        .child("xmppresource_sync_info")
                        .child("desksms")
                        .child(username)
                        .removeValue();
                return null;
            }
        };
        return SingleExecutorService.Instance.submit(callable);
    }

    @Override
    public Future updateMessageStatus(final String conversationId, final String messageId, final int status, final String statusDetails) {
        final String username = MDRSAuthPreferences.Instance.getUserName();
        Callable callable = new Callable() {
            @Override
            public Object call() throws Exception {
                // update in messages
                Map childUpdates = new HashMap();
                // Only the message node is updated here; the copy in the conversation's
                // lastMessage is left untouched, unlike in updateMessageAttachmentStatus.
                childUpdates.put("status", status);
                childUpdates.put("statusDetails", statusDetails);
                FirebaseClient.Instance
                        .getFirebaseRef()
                        .child("messages")
                        .child("desksms")
                        .child(username)
                        .child("C" + conversationId)
                        .child("M" + messageId)
                        .updateChildren(childUpdates);

                return null;
            }
        };
        return SingleExecutorService.Instance.submit(callable);
    }

    @Override
    public Future updateMessageAttachmentStatus(final String conversationId, final String messageId, final String attachmentId, final int attachmentStatus, final String statusDetails) {
        final String username = MDRSAuthPreferences.Instance.getUserName();
        // A new awaiter is made for each call and is completed by the lastMessage read below, so
        // the Future finishes only after that read has returned.
        final ResultAwaiter resultAwaiter = new ResultAwaiter();
        resultAwaiter.setTimeoutSeconds(FirebaseClient.REQUEST_TIMEOUT_SECONDS);
        Callable callable = new Callable() {
            @Override
            public Object call() throws Exception {
                // update in messages
                final Map childUpdates = new HashMap();
                // The same two-key map is applied to the attachment under the message and, if it
                // exists there, to the matching attachment in the conversation's lastMessage.
                childUpdates.put("status", attachmentStatus);
                childUpdates.put("statusDetails", statusDetails);
                FirebaseClient.Instance
                        .getFirebaseRef()
                        .child("messages")
                        .child("desksms")
                        .child(username)
                        .child("C" + conversationId)
                        .child("M" + messageId)
                        .child("attachments")
                        .child(attachmentId)
                        .updateChildren(childUpdates);

                // try to get lastMessage attachment
                DatabaseReference lastMessageAttachmentRef = FirebaseClient.Instance
                        .getFirebaseRef()
                        .child("conversations")
                        .child("desksms")
                        .child(username)
                        .child("C" + conversationId)
                        .child("lastMessage")
                        .child("attachments")
                        .child(attachmentId);

                // A one-time read decides whether lastMessage carries this attachment id. Updating
                // without this check would create an attachment entry there even when lastMessage
                // has none with that id.
                lastMessageAttachmentRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        if (snapshot.getValue() != null) {
                            // if lastMessage attachment exists, try to update
                            FirebaseClient.Instance
                                    .getFirebaseRef()
                                    .child("conversations")
                                    .child("desksms")
                                    .child(username)
                                    .child("C" + conversationId)
                                    .child("lastMessage")
                                    .child("attachments")
                                    .child(attachmentId)
                                    .updateChildren(childUpdates);
                        }
                        resultAwaiter.setResult(null); // it's important to return for blocking.
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // A cancelled read fails the Future, even though the update to the
                        // message's own attachment has already been issued.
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
    public String registerSendSmsTaskListener(final String appName, final String userName, final SendSmsTaskListener listener) {
        // Only onChildAdded acts. It fires for each task already matching the query at
        // registration, and again for every task that later starts matching, that is, whose status
        // becomes 0.
        ChildEventListener childEventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                // The snapshot is converted on the database callback thread; only the listener
                // call is moved onto the executor.
                final SendSmsTask task = snapshot.getValue(SendSmsTask.class);
                smsTaskProcessorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        listener.onNewSendSmsTask(task);
                    }
                });
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) {

            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Permission-denied cancellations are not logged.
                if (databaseError.getCode() != DatabaseError.PERMISSION_DENIED) {
                    logger.d(databaseError.toException());
                }
            }
        };
        // Keeps only children whose status equals 0, so tasks given any other status by
        // updateSendSmsTaskStatus drop out of the results.
        Query query = FirebaseClient.Instance
                .getFirebaseRef()
                .child("send_sms_tasks")
                .child(appName)
                .child(userName)
                .orderByChild("status")
                .equalTo(0);
        // Pass the returned id to unregisterSendSmsTaskListener to stop this listener.
        return FirebaseClient.Instance.registerListener(query, childEventListener);
    }

    @Override
    public void unregisterSendSmsTaskListener(String listenerId) {
        FirebaseClient.Instance.unregisterListener(listenerId);
    }
}
