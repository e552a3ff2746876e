/*
 * Holds the app's single Firebase connection, which the repositories reach through the static
 * Instance and getFirebaseRef. Long-lived queries are attached through registerListener, which
 * keeps each query and listener in a map under a random id. That map lets them be detached on
 * unregisterListener or on loss of the Firebase user, and reattached after a later sign-in.
 * Sign-in exchanges the app's stored auth token for a Firebase session and blocks the calling
 * thread until Firebase answers. When Firebase reports no user while no sign-in is running,
 * listeners are detached and a background thread retries sign-in with growing delays.
 */
package com.ixnenex.sms_over_xmpp.repositories.firebase;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.ResultAwaiter;
import com.ixnenex.droidutils.api.mdrscommons.MDRSTokenAuthenticator;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.threading.ThreadUtils;
import com.ixnenex.sms_over_xmpp.repositories.DBClient;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class FirebaseClient implements FirebaseAuth.AuthStateListener, DBClient {

    private static final String TAG = FirebaseClient.class.getSimpleName();
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);

    public static final FirebaseClient Instance = new FirebaseClient();

    /**
     * Seconds the repositories give their ResultAwaiter for reads and transactions; sign-in uses
     * its own 10-second limit.
     */
    public static final int REQUEST_TIMEOUT_SECONDS = 30;

    private AtomicInteger mFirebaseOnlineCounter = new AtomicInteger();

    private DatabaseReference mFirebaseRef;
    private FirebaseAuth mFirebaseAuth;
    private FirebaseApp mFirebaseApp;
    private ConcurrentHashMap<String, FirebaseListenerContainer> mListenerMap;
    /**
     * True for the whole of an authenticateBlocking attempt, including its sleeps, so
     * onAuthStateChanged can ignore the user briefly being null during sign-in.
     */
    private boolean mAuthenticating;
    private boolean initialized;


    private FirebaseClient() {
        initialize();

        initialized = true;
    }

    public DatabaseReference getFirebaseRef() {
        return mFirebaseRef;
    }

    public FirebaseApp getFirebaseApp() {
        return mFirebaseApp;
    }

    public static void ensureInitialized() {
        if (!Instance.initialized) {
            Instance.initialize();
        }
    }

    public void initialize() {

        mFirebaseApp = FirebaseApp.initializeApp(AppDelegateBase.getInstance().getApplicationContext());

        // Firebase requires persistence to be set before the database instance is first used, so
        // this has to come before getReference.
        FirebaseDatabase.getInstance().setPersistenceEnabled(true);

        if (AppDelegateBase.getInstance().isDebug()) {
            FirebaseDatabase.getInstance().setLogLevel(com.google.firebase.database.Logger.Level.DEBUG);
        }


        mFirebaseRef = FirebaseDatabase.getInstance().getReference();
        mFirebaseAuth = FirebaseAuth.getInstance();

        mListenerMap = new ConcurrentHashMap<>();
    }

    /**
     * Attaches the listener at once and returns a random id for unregisterListener; only
     * ChildEventListener and ValueEventListener objects are attached, any other object is stored
     * with just its query.
     */
    public String registerListener(Query query, Object listener) {
        String id = UUID.randomUUID().toString();
        FirebaseListenerContainer container = new FirebaseListenerContainer();

        container.setQuery(query);
        if (listener instanceof ChildEventListener) {
            query.addChildEventListener((ChildEventListener) listener);
            container.setChildEventListener((ChildEventListener) listener);
        } else if (listener instanceof ValueEventListener) {
            query.addValueEventListener((ValueEventListener) listener);
            container.setValueEventListener((ValueEventListener) listener);
        }

        mListenerMap.put(id, container);

        return id;
    }

    /**
     * An unknown or already-removed id is logged as an error and otherwise ignored.
     */
    public void unregisterListener(String id) {
        if (!mListenerMap.containsKey(id)) {
            logger.e(new Exception("Token " + id + " doesnt exist in listener map"));
            return;
        }

        mListenerMap.get(id).removeListeners();

        mListenerMap.remove(id);
    }

    public void goOnline() {
    }

    public void goOffline() {
    }

    /**
     * previousTimeout is the last retry delay, 0 on a first call; forceTokenRefresh refreshes the
     * app token first; continueOnFailure keeps retrying after a failed sign-in. Returns at once if
     * an attempt is already marked running or the app user has signed out.
     */
    private synchronized void authenticateBlocking(int previousTimeout, boolean forceTokenRefresh, boolean continueOnFailure) {
        if(mAuthenticating) {
            logger.d("previous authenticate is in progress");
            return;
        }

        if (!MDRSAuthPreferences.Instance.isAuthenticated()) {
            logger.d("user signout while we are trying to reauth them.");
            return;
        }

        mAuthenticating = true;

        // retry delay starts at 10 seconds and doubles on each retry
        int timeout = previousTimeout == 0 ? 10 : 2 * previousTimeout;

        // A failed refresh is retried only while the app still counts the user as signed in, with
        // delays of 10, 20, 40 and so on. The flag is cleared before recursing, because the guard
        // at the top would otherwise return immediately.
        if (forceTokenRefresh && !MDRSTokenAuthenticator.authenticateWithRefreshToken() && MDRSAuthPreferences.Instance.isAuthenticated()) {
            logger.d("force refresh token failed, retrying in " + timeout + " seconds");
            ThreadUtils.sleep(timeout);
            mAuthenticating = false;
            authenticateBlocking(timeout, true, continueOnFailure);
            return;
        }

        final String firebaseToken = MDRSAuthPreferences.Instance.getAuthToken();

        final ResultAwaiter resultAwaiter = new ResultAwaiter();

        resultAwaiter.setTimeoutSeconds(10);
        mFirebaseAuth.signInWithCustomToken(firebaseToken)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {

                        logger.d("signInWithCustomToken:onComplete:" + task.isSuccessful());
                        // Reattaches every registered listener, since onAuthStateChanged detached
                        // them when the Firebase user became null.
                        if (task.isSuccessful()) {
                            for (String id : mListenerMap.keySet()) {
                                mListenerMap.get(id).addListeners();
                            }

                            resultAwaiter.setResult(true);
                        } else {
                            resultAwaiter.setException(task.getException());
                        }
                    }
                });

        try {
            // Throws on a sign-in error or when the 10-second wait runs out; both cases take the
            // retry branch.
            resultAwaiter.awaitResult();
            mAuthenticating = false;
        } catch (Exception ex) {
            logger.e(new Exception("failed auth, retrying in " + timeout + " seconds. exception: " + ex.toString()));
            ThreadUtils.sleep(timeout);
            mAuthenticating = false;
            if (continueOnFailure) {
                authenticateBlocking(timeout, true, continueOnFailure);
            }
        }
    }

    @Override
    public synchronized boolean authenticateDBClientBlocking() throws Exception {

        authenticateBlocking(0, false, false);

        return mFirebaseAuth.getCurrentUser() != null;
    }

    @Override
    public void unauthDBClient() {
        FirebaseAuth.getInstance().signOut();
    }

    @Override
    public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
        logger.d("AuthState changed, authData = " + firebaseAuth.getCurrentUser());
        if (firebaseAuth.getCurrentUser() == null) {
            if (!mAuthenticating) {
                for (String id : mListenerMap.keySet()) {
                    mListenerMap.get(id).removeListeners();
                }

                if (MDRSAuthPreferences.Instance.isAuthenticated()) {
                    // Runs on a new thread because authenticateBlocking sleeps and waits on the
                    // network; this loop forces a token refresh and keeps retrying after failures.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            authenticateBlocking(0, true, true);
                        }
                    }).start();
                }
            }
        }
    }
}
