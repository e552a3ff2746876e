// Stand-in for Firebase Realtime Database (not served by Maven Central): the members this project calls, written from its callers.
package com.google.firebase.database;

/** One in-memory tree per process (see Tree). */
public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    /** The tree lives in memory for the life of the process either way. */
    public void setPersistenceEnabled(boolean enabled) {
    }

    /** DEBUG logs every write with android.util.Log. */
    public void setLogLevel(Logger.Level level) {
        Tree.Instance.debug = level == Logger.Level.DEBUG;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }
}
