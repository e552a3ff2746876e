// Stand-in for Firebase Realtime Database (not served by Maven Central): the members this project calls, written from its callers.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** An immutable view of one node; children come in Firebase key order (see Tree.sortedKeys). */
public class DataSnapshot {
    private final String key;
    private final Object node;

    DataSnapshot(String key, Object node) {
        this.key = key;
        this.node = node;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return node != null;
    }

    /** HashMap (or ArrayList for array-like children), Long, Double, Boolean, String or null. */
    public Object getValue() {
        return Mapper.plain(node);
    }

    public <T> T getValue(Class<T> type) {
        return (T) Mapper.convert(node, type);
    }

    public DataSnapshot child(String path) {
        String normalized = Query.normalize(path);
        return new DataSnapshot(normalized.substring(normalized.lastIndexOf('/') + 1), Tree.at(node, normalized));
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) node;
            for (String childKey : Tree.sortedKeys(map)) {
                children.add(new DataSnapshot(childKey, map.get(childKey)));
            }
        }
        return children;
    }
}
