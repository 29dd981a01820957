// Stand-in for Firebase Realtime Database's Query: orders and filters the local tree for real; listeners run on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final String path;
    private final String order;
    private final Object start, end;
    private final int limit;

    Query(String path, String order, Object start, Object end, int limit) {
        this.path = String.join("/", path.replaceAll("^/+|/+$", "").split("/+"));
        this.order = order;
        this.start = start;
        this.end = end;
        this.limit = limit;
    }

    public Query orderByKey() {
        return new Query(path, null, start, end, limit);
    }

    /**
     * A second orderBy call silently replaces the first here; Firebase throws
     * IllegalArgumentException when orderBy calls are combined.
     */
    public Query orderByChild(String child) {
        return new Query(path, child, start, end, limit);
    }

    public Query orderByPriority() {
        return orderByChild(".priority");
    }

    public Query startAt(String value) {
        return new Query(path, order, value, end, limit);
    }

    public Query endAt(String value) {
        return new Query(path, order, start, value, limit);
    }

    public Query equalTo(String value) {
        return new Query(path, order, value, value, limit);
    }

    public Query equalTo(boolean value) {
        return new Query(path, order, value, value, limit);
    }

    /**
     * A limit of zero or less means no limit here; Firebase rejects it with
     * IllegalArgumentException.
     */
    public Query limitToFirst(int limit) {
        return new Query(path, order, start, end, limit);
    }

    public void keepSynced(boolean keepSynced) {
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        // Fires once, like a single-value listener; the tree never changes, while Firebase keeps
        // calling the listener on every change until it is removed.
        addListenerForSingleValueEvent(listener);
        return listener;
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DatabaseError error = FirebaseDatabase.getInstance().loadError;
        final DataSnapshot snapshot = error == null ? run() : null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error != null) listener.onCancelled(error);
            else listener.onDataChange(snapshot);
        });
    }

    @SuppressWarnings("unchecked")
    private DataSnapshot run() {
        DatabaseReference ref = new DatabaseReference(path);
        Object node = at(FirebaseDatabase.getInstance().root, path);
        if (!(node instanceof Map)) return new DataSnapshot(ref, node);
        List<Map.Entry<String, Object>> entries = new ArrayList<>(((Map<String, Object>) node).entrySet());
        entries.sort((a, b) -> {
            int c = order == null ? 0 : compareValues(at(a.getValue(), order), at(b.getValue(), order));
            return c != 0 ? c : compareKeys(a.getKey(), b.getKey());
        });
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : entries) {
            if (limit > 0 && result.size() == limit) break;
            if (start != null && compare(e, start) < 0 || end != null && compare(e, end) > 0) continue;
            result.put(e.getKey(), e.getValue());
        }
        return new DataSnapshot(ref, result.isEmpty() ? null : result);
    }

    private int compare(Map.Entry<String, Object> entry, Object bound) {
        return order == null ? compareKeys(entry.getKey(), (String) bound) : compareValues(at(entry.getValue(), order), bound);
    }

    static Object at(Object node, String path) {
        for (String key : path.split("/")) {
            if (!key.isEmpty()) node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    static int compareKeys(String a, String b) {
        Long x = intKey(a), y = intKey(b);
        if (x != null && y != null) return x.compareTo(y);
        return x != null ? -1 : y != null ? 1 : a.compareTo(b);
    }

    private static Long intKey(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) return null;
        long n = Long.parseLong(key);
        return n >= Integer.MIN_VALUE && n <= Integer.MAX_VALUE ? n : null;
    }

    static int compareValues(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0 || a == null || a instanceof Map) return c;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return a instanceof Boolean ? Boolean.compare((Boolean) a, (Boolean) b) : ((String) a).compareTo((String) b);
    }

    private static int rank(Object v) {
        return v == null ? 0 : v instanceof Boolean ? 1 : v instanceof Number ? 2 : v instanceof String ? 3 : 4;
    }
}
