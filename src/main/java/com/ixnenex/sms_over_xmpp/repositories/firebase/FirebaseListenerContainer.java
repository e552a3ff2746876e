/*
 * Pairs a Firebase query with the listener attached to it, so FirebaseClient can detach it and
 * later reattach it across sign-outs and sign-ins.
 */
package com.ixnenex.sms_over_xmpp.repositories.firebase;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

public class FirebaseListenerContainer {

    /**
     * registerListener sets at most one of these two; both stay null for a listener of another
     * type.
     */
    ChildEventListener childEventListener;
    ValueEventListener valueEventListener;
    Query query;

    public ChildEventListener getChildEventListener() {
        return childEventListener;
    }

    public void setChildEventListener(ChildEventListener childEventListener) {
        this.childEventListener = childEventListener;
    }

    public ValueEventListener getValueEventListener() {
        return valueEventListener;
    }

    public void setValueEventListener(ValueEventListener valueEventListener) {
        this.valueEventListener = valueEventListener;
    }

    public Query getQuery() {
        return query;
    }

    public void setQuery(Query query) {
        this.query = query;
    }

    /**
     * Acts only on the listeners that are set; the query must be set first, since a non-null
     * listener with a null query throws a NullPointerException.
     */
    public void removeListeners() {
        if (childEventListener != null) {
            query.removeEventListener(childEventListener);
        }

        if (valueEventListener != null) {
            query.removeEventListener(valueEventListener);
        }
    }

    /**
     * Reattaches the same listener objects, so events keep reaching the instances the caller
     * registered.
     */
    public void addListeners() {
        if (childEventListener != null) {
            query.addChildEventListener(childEventListener);
        }

        if (valueEventListener != null) {
            query.addValueEventListener(valueEventListener);
        }
    }
}
