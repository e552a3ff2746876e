// Stand-in for Firebase Auth (not served by Maven Central): the members this project calls, written from its callers.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One signed-in user per process. Sign-in takes a custom token in JWT form whose payload names the
 * "uid" (and, if it has one, an "exp" in seconds that must not have passed); the signature is not
 * checked, there is no key to check it with. Listeners hear of every sign-in and sign-out on the
 * main thread.
 */
public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final FirebaseAuth instance = new FirebaseAuth();

    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Completes at once; the Task's listeners still run on the main thread. A failure leaves the current user as it was. */
    public Task<AuthResult> signInWithCustomToken(String token) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        try {
            final FirebaseUser user = new FirebaseUser(uidOf(token));
            currentUser = user;
            source.setResult(() -> user);
            notifyListeners();
        } catch (FirebaseAuthException ex) {
            source.setException(ex);
        }
        return source.getTask();
    }

    public void signOut() {
        currentUser = null;
        notifyListeners();
    }

    /** The listener also hears the current state once, as Firebase does. */
    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        post(listener);
    }

    private void notifyListeners() {
        for (AuthStateListener listener : listeners) {
            post(listener);
        }
    }

    private void post(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listeners.contains(listener)) {
                listener.onAuthStateChanged(this);
            }
        });
    }

    private static String uidOf(String token) throws FirebaseAuthException {
        JSONObject payload;
        try {
            String[] parts = token.split("\\.");
            if (parts.length != 3) {
                throw new IllegalArgumentException("not header.payload.signature");
            }
            payload = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        } catch (Exception ex) {
            throw new FirebaseAuthException("ERROR_INVALID_CUSTOM_TOKEN: the custom token format is incorrect (" + ex.getMessage() + ")");
        }
        String uid = payload.optString("uid");
        if (uid.isEmpty()) {
            throw new FirebaseAuthException("ERROR_INVALID_CUSTOM_TOKEN: the custom token has no uid");
        }
        if (payload.has("exp") && payload.optLong("exp") * 1000 < System.currentTimeMillis()) {
            throw new FirebaseAuthException("ERROR_INVALID_CUSTOM_TOKEN: the custom token has expired");
        }
        return uid;
    }
}
