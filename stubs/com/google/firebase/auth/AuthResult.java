// Stand-in for Firebase Auth (not served by Maven Central): the members this project calls, written from its callers.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
