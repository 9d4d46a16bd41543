/*
 * Stand-in for Firebase Realtime Database's Query (com.google.firebase.database), which is not
 * served here: a location with an order, a range and a limit, and the listeners on it.
 *
 * Children sort by key (integer-like keys first, numerically, then the others as strings) or, with
 * orderByChild, by that child's value (missing first, then false, true, numbers, strings, objects;
 * equal values by key). startAt / endAt / equalTo filter on that order, then limitToFirst /
 * limitToLast cut it.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {

    final FirebaseDatabase database;
    final List<String> path;
    private String orderByChild;
    private String startAt;
    private String endAt;
    private String equalTo;
    private int limitToFirst;
    private int limitToLast;

    Query(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    private Query copy() {
        Query query = new Query(database, path);
        query.orderByChild = orderByChild;
        query.startAt = startAt;
        query.endAt = endAt;
        query.equalTo = equalTo;
        query.limitToFirst = limitToFirst;
        query.limitToLast = limitToLast;
        return query;
    }

    public Query orderByChild(String path) {
        Query query = copy();
        query.orderByChild = path;
        return query;
    }

    /** Key order is the order without orderByChild. */
    public Query orderByKey() {
        // Drops any orderByChild; the library instead throws when two orderBy calls are combined.
        Query query = copy();
        query.orderByChild = null;
        return query;
    }

    /**
     * Only string bounds here, with no key to break ties; the library also takes numbers, booleans
     * and a key argument.
     */
    public Query startAt(String value) {
        Query query = copy();
        query.startAt = value;
        return query;
    }

    public Query endAt(String value) {
        Query query = copy();
        query.endAt = value;
        return query;
    }

    /**
     * A later call just overwrites, and equalTo mixes freely with startAt and endAt; the library
     * throws on either.
     */
    public Query equalTo(String value) {
        Query query = copy();
        query.equalTo = value;
        return query;
    }

    /**
     * Zero or a negative limit means no limit here, and both limits can be set, applied first then
     * last; the library throws IllegalArgumentException for a limit that is not positive or for a
     * second limit.
     */
    public Query limitToFirst(int limit) {
        Query query = copy();
        query.limitToFirst = limit;
        return query;
    }

    public Query limitToLast(int limit) {
        Query query = copy();
        query.limitToLast = limit;
        return query;
    }

    /** The listener gets the current value, then each changed one, on the main looper. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(this, listener, null, false);
        return listener;
    }

    /** The listener gets the current value once, on the main looper. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.addListener(this, listener, null, true);
    }

    /** The listener gets onChildAdded for each child there is, then each child added, changed or removed. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addListener(this, null, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.removeListener(path, listener);
    }

    DatabaseReference getRef() {
        return new DatabaseReference(database, path);
    }

    /** What this query sees of the node at its location: the node itself, or its chosen children in order. */
    @SuppressWarnings("unchecked")
    Object select(Object node) {
        if (!(node instanceof Map) || orderByChild == null && startAt == null && endAt == null && equalTo == null
                && limitToFirst == 0 && limitToLast == 0) {
            return node;
        }
        List<Map.Entry<String, Object>> entries = new ArrayList<>(((Map<String, Object>) node).entrySet());
        if (orderByChild != null) {
            Collections.sort(entries, (a, b) -> {
                int order = compareValues(childValue(a), childValue(b));
                return order != 0 ? order : compareKeys(a.getKey(), b.getKey());
            });
        }
        List<Map.Entry<String, Object>> chosen = new ArrayList<>();
        for (Map.Entry<String, Object> entry : entries) {
            if ((startAt == null || compareTo(entry, startAt) >= 0) && (endAt == null || compareTo(entry, endAt) <= 0)
                    && (equalTo == null || compareTo(entry, equalTo) == 0)) {
                chosen.add(entry);
            }
        }
        if (limitToFirst > 0 && chosen.size() > limitToFirst) {
            chosen = chosen.subList(0, limitToFirst);
        }
        if (limitToLast > 0 && chosen.size() > limitToLast) {
            chosen = chosen.subList(chosen.size() - limitToLast, chosen.size());
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : chosen) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result.isEmpty() ? null : result;
    }

    private Object childValue(Map.Entry<String, Object> entry) {
        return FirebaseDatabase.read(entry.getValue(), FirebaseDatabase.split(orderByChild));
    }

    private int compareTo(Map.Entry<String, Object> entry, String bound) {
        return orderByChild != null ? compareValues(childValue(entry), bound) : compareKeys(entry.getKey(), bound);
    }

    static int compareKeys(String a, String b) {
        Integer x = asInt(a);
        Integer y = asInt(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (x != null || y != null) {
            return x != null ? -1 : 1;
        }
        return a.compareTo(b);
    }

    private static Integer asInt(String key) {
        try {
            Integer value = Integer.valueOf(key);
            return value.toString().equals(key) ? value : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int compareValues(Object a, Object b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0 || a == null || a instanceof Map) {
            return rank;
        }
        if (a instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ((String) a).compareTo((String) b);
    }

    private static int rank(Object value) {
        return value == null ? 0 : value instanceof Boolean ? 1 : value instanceof Number ? 2 : value instanceof String ? 3 : 4;
    }
}
