// Stand-in for Firebase Auth (not served by Maven Central): the members this project calls, written from its callers.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {
    public FirebaseAuthException(String message) {
        super(message);
    }
}
