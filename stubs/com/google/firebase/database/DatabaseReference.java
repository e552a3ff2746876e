// Stand-in for Firebase Realtime Database (not served by Maven Central): the members this project calls, written from its callers.
package com.google.firebase.database;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Writes apply to the tree at once, on the calling thread; listeners hear of them on the main thread. */
public class DatabaseReference extends Query {

    DatabaseReference(String path) {
        super(path, null, null);
    }

    public DatabaseReference child(String childPath) {
        return new DatabaseReference(Tree.join(path, normalize(childPath)));
    }

    public String getKey() {
        return key();
    }

    public void setValue(Object value) {
        Tree.Instance.write(Collections.singletonMap(path, Mapper.toTree(value)));
    }

    /** The priority is checked as Firebase does but not kept: snapshots order children by key alone. */
    public void setValue(Object value, Object priority) {
        if (priority != null && !(priority instanceof String) && !(priority instanceof Number)) {
            throw new DatabaseException("Invalid priority: " + priority);
        }
        setValue(value);
    }

    public void removeValue() {
        setValue(null);
    }

    /** Keys may be paths below this location; a null value removes that child. */
    public void updateChildren(Map<String, Object> update) {
        Map<String, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            writes.put(Tree.join(path, normalize(entry.getKey())), Mapper.toTree(entry.getValue()));
        }
        Tree.Instance.write(writes);
    }

    public void runTransaction(Transaction.Handler handler) {
        Tree.Instance.transaction(this, handler);
    }
}
