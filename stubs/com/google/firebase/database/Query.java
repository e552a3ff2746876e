// Stand-in for Firebase Realtime Database (not served by Maven Central): the members this project calls, written from its callers.
package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A location, optionally narrowed by orderByChild(key).equalTo(value) to the children whose value
 * at key equals value. Listener callbacks arrive on the main thread (see Tree).
 */
public class Query {
    final String path;
    final String orderBy;
    final Object equalTo;

    Query(String path, String orderBy, Object equalTo) {
        this.path = path;
        this.orderBy = orderBy;
        this.equalTo = equalTo;
    }

    public Query orderByChild(String childPath) {
        return new Query(path, normalize(childPath), null);
    }

    public Query equalTo(double value) {
        return filter(value);
    }

    public Query equalTo(String value) {
        return filter(value);
    }

    public Query equalTo(boolean value) {
        return filter(value);
    }

    private Query filter(Object value) {
        if (orderBy == null) {
            throw new IllegalArgumentException("equalTo needs orderByChild first");
        }
        return new Query(path, orderBy, value);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        Tree.Instance.addListener(this, listener);
        return listener;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Tree.Instance.addListener(this, listener);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Tree.Instance.readOnce(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        Tree.Instance.removeListener(this, listener);
    }

    public void removeEventListener(ValueEventListener listener) {
        Tree.Instance.removeListener(this, listener);
    }

    boolean sameAs(Query other) {
        return path.equals(other.path) && Objects.equals(orderBy, other.orderBy) && Objects.equals(equalTo, other.equalTo);
    }

    String key() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** What this query sees of the node at its path: the node itself, or its matching children (null if none). */
    Object view(Object node) {
        if (equalTo == null) {
            return node;
        }
        Map<String, Object> matching = new HashMap<>();
        if (node instanceof Map) {
            for (Map.Entry<String, Object> child : ((Map<String, Object>) node).entrySet()) {
                Object value = Tree.at(child.getValue(), orderBy);
                boolean same = equalTo instanceof Double && value instanceof Number
                        ? ((Number) value).doubleValue() == (Double) equalTo : equalTo.equals(value);
                if (same) {
                    matching.put(child.getKey(), child.getValue());
                }
            }
        }
        return matching.isEmpty() ? null : matching;
    }

    /** "a//b/" becomes "a/b"; a key holding '.', '#', '$', '[' or ']' is refused as Firebase does. */
    static String normalize(String path) {
        StringBuilder result = new StringBuilder();
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            checkKey(segment);
            result.append(result.length() == 0 ? "" : "/").append(segment);
        }
        return result.toString();
    }

    static String checkKey(String key) {
        if (key.isEmpty() || key.matches(".*[./#$\\[\\]].*")) {
            throw new DatabaseException("Invalid Firebase Database path or key: '" + key + "'");
        }
        return key;
    }
}
