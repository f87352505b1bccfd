/*
 * Stand-in for the Firebase Realtime Database, which no registry here serves: a path into the
 * process's in-memory tree, with the writes, the read and the transaction that FirebaseManager makes.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public final class DatabaseReference {
    private final Map<String, Object> root;
    private final String path;

    DatabaseReference(Map<String, Object> root, String path) {
        this.root = root;
        this.path = path;
    }

    public DatabaseReference child(String childPath) {
        String joined = path.isEmpty() ? childPath : path + "/" + childPath;
        return new DatabaseReference(root, joined.replaceAll("/+", "/").replaceAll("^/|/$", ""));
    }

    /** Writes the value here, replacing what was; a map writes its entries as children. */
    public void setValue(Object value) {
        synchronized (root) {
            Object converted = convert(value, System.currentTimeMillis());
            if (converted == null) {
                removeValue();
                return;
            }
            Map<String, Object> node = root;
            String[] keys = path.split("/");
            for (int i = 0; i < keys.length - 1; i++) {
                Object next = node.get(keys[i]);
                if (!(next instanceof Map)) {
                    next = new HashMap<String, Object>();
                    node.put(keys[i], next);
                }
                node = castMap(next);
            }
            node.put(keys[keys.length - 1], converted);
        }
    }

    public void removeValue() {
        synchronized (root) {
            Map<String, Object> node = root;
            String[] keys = path.split("/");
            for (int i = 0; i < keys.length - 1; i++) {
                Object next = node.get(keys[i]);
                if (!(next instanceof Map)) return;
                node = castMap(next);
            }
            node.remove(keys[keys.length - 1]);
        }
    }

    public Task<DataSnapshot> get() {
        synchronized (root) {
            Object node = root;
            for (String key : path.split("/")) {
                node = node instanceof Map ? castMap(node).get(key) : null;
            }
            if (node instanceof Map && castMap(node).isEmpty()) node = null;
            return Tasks.forResult(new DataSnapshot(convert(node, 0)));
        }
    }

    /**
     * Runs the handler on the value here and writes its result under the tree's lock, so that no
     * other write comes in between; a handler that throws writes nothing.
     */
    public void runTransaction(Transaction.Handler handler) {
        DatabaseError error = null;
        synchronized (root) {
            try {
                setValue(handler.doTransaction(new MutableData(get().getResult().getValue())).data.getValue());
            } catch (RuntimeException e) {
                error = new DatabaseError();
            }
        }
        handler.onComplete(error, error == null, error == null ? get().getResult() : null);
    }

    /** A deep copy in the tree's types; ServerValue.TIMESTAMP becomes now. */
    private static Object convert(Object value, long now) {
        if (value == ServerValue.TIMESTAMP) return now;
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Map) {
            Map<String, Object> copy = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = convert(entry.getValue(), now);
                if (child != null) copy.put(String.valueOf(entry.getKey()), child);
            }
            return copy;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object value) {
        return (Map<String, Object>) value;
    }
}
