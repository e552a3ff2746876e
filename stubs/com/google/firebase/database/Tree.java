// Stand-in for Firebase Realtime Database (not served by Maven Central): the members this project calls, written from its callers.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The process-wide tree and its listeners. A node is a String, Long, Double, Boolean or a
 * Map<String, Object> of nodes, never empty and never changed once stored: a write copies the maps
 * along its path, so snapshots share nodes without copying and an untouched location keeps its
 * node. Writes run under this object's lock on the caller's thread; every callback is posted to
 * the main looper in the order the writes happened.
 */
final class Tree {
    static final Tree Instance = new Tree();

    volatile boolean debug;
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    private static final class Registration {
        final Query query;
        final Object listener;
        Object seenNode;
        Object seenView;
        volatile boolean active = true;

        Registration(Query query, Object listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    /** Applies each absolute path -> node (null removes) in order, then tells the listeners. */
    synchronized void write(Map<String, Object> writes) {
        for (Map.Entry<String, Object> entry : writes.entrySet()) {
            root = with(root, segments(entry.getKey()), 0, entry.getValue());
        }
        if (debug) {
            Log.d("FirebaseDatabase", "write " + writes);
        }
        for (Registration registration : registrations) {
            deliverChanges(registration);
        }
    }

    /** Runs doTransaction on the calling thread against the current data and commits a success. */
    synchronized void transaction(DatabaseReference ref, final Transaction.Handler handler) {
        MutableData data = new MutableData(new Object[] {at(root, ref.path)}, "");
        DatabaseError error = null;
        Transaction.Result result;
        try {
            result = handler.doTransaction(data);
        } catch (RuntimeException ex) {
            error = new DatabaseError(DatabaseError.USER_CODE_EXCEPTION, "transaction handler threw " + ex);
            result = Transaction.abort();
        }
        final boolean committed = result.data != null;
        if (committed) {
            write(Collections.singletonMap(ref.path, result.data.holder[0]));
        }
        final DatabaseError finalError = error;
        final DataSnapshot snapshot = error == null ? new DataSnapshot(ref.key(), at(root, ref.path)) : null;
        post(null, () -> handler.onComplete(finalError, committed, snapshot));
    }

    synchronized void readOnce(Query query, final ValueEventListener listener) {
        final DataSnapshot snapshot = new DataSnapshot(query.key(), query.view(at(root, query.path)));
        post(null, () -> listener.onDataChange(snapshot));
    }

    /** Value listeners hear the current value at once, child listeners one onChildAdded per current child. */
    synchronized void addListener(Query query, Object listener) {
        Registration registration = new Registration(query, listener);
        registrations.add(registration);
        deliverChanges(registration);
        if (registration.seenView == null && listener instanceof ValueEventListener) {
            final DataSnapshot snapshot = new DataSnapshot(query.key(), null);
            post(registration, () -> ((ValueEventListener) listener).onDataChange(snapshot));
        }
    }

    /** Drops every registration of listener on this query; callbacks already posted for it are skipped. */
    synchronized void removeListener(Query query, Object listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration registration = it.next();
            if (registration.listener == listener && registration.query.sameAs(query)) {
                registration.active = false;
                it.remove();
            }
        }
    }

    /** Compares what the registration sees now with what it saw last and posts the difference. */
    private void deliverChanges(final Registration registration) {
        Object node = at(root, registration.query.path);
        if (node == registration.seenNode) {
            return;
        }
        Object before = registration.seenView;
        final Object after = registration.query.view(node);
        registration.seenNode = node;
        registration.seenView = after;
        if (Objects.equals(before, after)) {
            return;
        }
        if (registration.listener instanceof ValueEventListener) {
            final ValueEventListener listener = (ValueEventListener) registration.listener;
            final DataSnapshot snapshot = new DataSnapshot(registration.query.key(), after);
            post(registration, () -> listener.onDataChange(snapshot));
            return;
        }
        final ChildEventListener listener = (ChildEventListener) registration.listener;
        Map<String, Object> old = children(before);
        Map<String, Object> now = children(after);
        for (String key : sortedKeys(old)) {
            if (!now.containsKey(key)) {
                final DataSnapshot snapshot = new DataSnapshot(key, old.get(key));
                post(registration, () -> listener.onChildRemoved(snapshot));
            }
        }
        String previous = null;
        for (String key : sortedKeys(now)) {
            final DataSnapshot snapshot = new DataSnapshot(key, now.get(key));
            final String previousKey = previous;
            if (!old.containsKey(key)) {
                post(registration, () -> listener.onChildAdded(snapshot, previousKey));
            } else if (!old.get(key).equals(now.get(key))) {
                post(registration, () -> listener.onChildChanged(snapshot, previousKey));
            }
            previous = key;
        }
    }

    private static Map<String, Object> children(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : Collections.<String, Object>emptyMap();
    }

    private static void post(final Registration registration, final Runnable callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (registration == null || registration.active) {
                callback.run();
            }
        });
    }

    static Object at(Object node, String path) {
        for (String segment : segments(path)) {
            node = node instanceof Map ? ((Map<String, Object>) node).get(segment) : null;
        }
        return node;
    }

    /** A copy of node with value at segments[from..]; maps left empty disappear. */
    static Object with(Object node, String[] segments, int from, Object value) {
        if (from == segments.length) {
            return value;
        }
        Map<String, Object> copy = node instanceof Map ? new HashMap<>((Map<String, Object>) node) : new HashMap<>();
        Object child = with(copy.get(segments[from]), segments, from + 1, value);
        if (child == null) {
            copy.remove(segments[from]);
        } else {
            copy.put(segments[from], child);
        }
        return copy.isEmpty() ? null : copy;
    }

    static String[] segments(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    static String join(String path, String child) {
        return path.isEmpty() ? child : child.isEmpty() ? path : path + "/" + child;
    }

    /** Firebase key order: keys that read as 32-bit integers first, by value, then the rest as strings. */
    static List<String> sortedKeys(Map<String, ?> map) {
        List<String> keys = new ArrayList<>(map.keySet());
        keys.sort((a, b) -> {
            Integer x = intKey(a);
            Integer y = intKey(b);
            return x != null && y != null ? Integer.compare(x, y) : x != null ? -1 : y != null ? 1 : a.compareTo(b);
        });
        return keys;
    }

    static Integer intKey(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) {
            return null;
        }
        long value = Long.parseLong(key);
        return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? (Integer) (int) value : null;
    }
}
