// Stand-in for Firebase Realtime Database (not served by Maven Central): the members this project calls, written from its callers.
package com.google.firebase.database;

/** The data a transaction works on: a private copy-on-write tree in holder[0], of which this is the node at path. */
public class MutableData {
    final Object[] holder;
    private final String path;

    MutableData(Object[] holder, String path) {
        this.holder = holder;
        this.path = path;
    }

    public Object getValue() {
        return Mapper.plain(Tree.at(holder[0], path));
    }

    public <T> T getValue(Class<T> type) {
        return (T) Mapper.convert(Tree.at(holder[0], path), type);
    }

    public void setValue(Object value) {
        holder[0] = Tree.with(holder[0], Tree.segments(path), 0, Mapper.toTree(value));
    }

    public MutableData child(String childPath) {
        return new MutableData(holder, Tree.join(path, Query.normalize(childPath)));
    }
}
