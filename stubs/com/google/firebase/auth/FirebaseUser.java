// Stand-in for Firebase Auth (not served by Maven Central): the members this project calls, written from its callers.
package com.google.firebase.auth;

public class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
