/*
 * Converts each child of a database snapshot to the given type, in the snapshot's child order; a
 * snapshot without children yields an empty list.
 */
package com.ixnenex.sms_over_xmpp.repositories.firebase;

import com.google.firebase.database.DataSnapshot;

import java.util.ArrayList;
import java.util.List;

public class FirebaseUtils {
    public static <T> List<T> getList(DataSnapshot snapshot, Class<T> type) {
        List result = new ArrayList();
        for (DataSnapshot child : snapshot.getChildren()) {
            result.add(child.getValue(type));
        }
        return result;
    }
}
