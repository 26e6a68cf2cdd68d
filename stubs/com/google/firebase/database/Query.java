// Stand-in for the Firebase Realtime Database: the children of a location, in key order or by one
// child's value, optionally only those whose value is at most endAt.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    final String orderBy;
    final Double endAt;

    Query(FirebaseDatabase database, List<String> path, String orderBy, Double endAt) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.endAt = endAt;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(database, path);
    }

    public Query orderByChild(String key) {
        return new Query(database, path, key, endAt);
    }

    public Query endAt(double value) {
        return new Query(database, path, orderBy, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.addListener(this, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(listener);
    }

    /**
     * The data here now, with the query's order and limit applied to the children.
     */
    DataSnapshot snapshot() {
        Object value = DataSnapshot.copy(database.read(path));
        if (value instanceof Map) {
            //noinspection unchecked
            List<Map.Entry<String, Object>> children = new ArrayList<>(((Map<String, Object>) value).entrySet());
            Collections.sort(children, new Comparator<Map.Entry<String, Object>>() {
                @Override
                public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                    int byChild = orderBy == null ? 0 : Double.compare(childValue(a.getValue()), childValue(b.getValue()));
                    return byChild != 0 ? byChild : a.getKey().compareTo(b.getKey());
                }
            });
            Map<String, Object> kept = new LinkedHashMap<>();
            for (Map.Entry<String, Object> child : children) {
                if (endAt == null || childValue(child.getValue()) <= endAt) {
                    kept.put(child.getKey(), child.getValue());
                }
            }
            value = kept.isEmpty() ? null : kept;
        }
        return new DataSnapshot(database, path, value);
    }

    private double childValue(Object child) {
        Object value = child instanceof Map ? ((Map<?, ?>) child).get(orderBy) : null;
        // A child whose ordering value is missing or not a number counts as negative infinity
        // here, so it sorts by key among the first children and passes any endAt bound; Firebase
        // instead sorts booleans and strings after numbers and leaves them out of a numeric endAt.
        return value instanceof Number ? ((Number) value).doubleValue() : Double.NEGATIVE_INFINITY;
    }
}
