/*
 * Stand-in for Firebase Realtime Database's FirebaseDatabase (com.google.firebase.database), whose
 * server is not served here: one tree of values in memory for the current FirebaseApp, loaded at
 * start from the app's asset database.json (the content an administrator keeps in the database).
 *
 * Writes change the tree at once; every listener whose location or query result a write changed
 * is told on the main looper, in the order the writes were made. A listener added gets its first
 * events posted the same way, never inside the call that adds it.
 *
 * It also makes the two copies that the app's back end made and the app only reads:
 * messages/<key> to additional/message_data/<listing_id>/<listing_user>/<key>, and a new
 * listings/<key> to additional/users_data/<author_id>/listings/<key> and
 * additional/sorting/recent_listings/<key>. A removed listings/<key> takes those two copies with it.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Scanner;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    // push keys: 8 characters of time, 4 of a counter, 8 random; the alphabet is in ASCII order
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    private final FirebaseApp app;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();
    private final Random random = new Random();
    private Object root;
    private long lastPushTime;
    private long pushCounter;

    private FirebaseDatabase(FirebaseApp app) {
        this.app = app;
        try (InputStream in = app.getApplicationContext().getAssets().open("database.json")) {
            root = Values.toNode(new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()));
        } catch (IOException | JSONException e) {
            throw new DatabaseException("Could not load database.json: " + e);
        }
    }

    /** The database of the current FirebaseApp: a new app (a new process) gets a fresh tree from the seed. */
    public static FirebaseDatabase getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseDatabase(app);
        }
        return instance;
    }

    /** Nothing is kept on disk here, so there is nothing to enable. */
    public void setPersistenceEnabled(boolean enabled) {
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, Collections.<String>emptyList()).child(path);
    }

    static List<String> split(String path) {
        List<String> keys = new ArrayList<>(Arrays.asList(path.split("/")));
        keys.removeAll(Collections.singleton(""));
        return keys;
    }

    Object read(List<String> path) {
        return read(root, path);
    }

    /** The node at the path below this node, or null. */
    static Object read(Object node, List<String> path) {
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * The library follows the 8 characters of time with 12 random ones, bumped by one within the
     * same millisecond; here a running counter takes 4 of them and only 8 are random.
     */
    String nextPushKey() {
        lastPushTime = Math.max(lastPushTime, System.currentTimeMillis());
        StringBuilder key = new StringBuilder();
        append(key, lastPushTime, 8);
        append(key, pushCounter++, 4);
        append(key, random.nextLong() & Long.MAX_VALUE, 8);
        return key.toString();
    }

    private static void append(StringBuilder key, long number, int length) {
        char[] chars = new char[length];
        for (int i = length - 1; i >= 0; i--) {
            chars[i] = PUSH_CHARS.charAt((int) (number % 64));
            number /= 64;
        }
        key.append(chars);
    }

    /** Puts the node (null removes) at the path, makes or removes the back end's copies, and posts the listeners' events. */
    void write(List<String> path, Object node) {
        Object old = read(path);
        boolean isNew = old == null;
        root = set(root, path, 0, node);
        if (path.size() == 2 && path.get(0).equals("listings") && node == null && old instanceof Map) {
            root = set(root, split("additional/users_data/" + ((Map<?, ?>) old).get("author_id") + "/listings/" + path.get(1)), 0, null);
            root = set(root, split("additional/sorting/recent_listings/" + path.get(1)), 0, null);
        }
        if (path.size() == 2 && node instanceof Map) {
            Map<?, ?> value = (Map<?, ?>) node;
            String key = path.get(1);
            if (path.get(0).equals("messages") && value.get("listing_id") != null && value.get("listing_user") != null) {
                root = set(root, split("additional/message_data/" + value.get("listing_id") + "/" + value.get("listing_user") + "/" + key), 0, node);
            }
            if (path.get(0).equals("listings") && isNew) {
                if (value.get("author_id") != null) {
                    root = set(root, split("additional/users_data/" + value.get("author_id") + "/listings/" + key), 0, true);
                }
                root = set(root, split("additional/sorting/recent_listings/" + key), 0, true);
            }
        }
        Object written = root;
        post(() -> {
            for (Registration registration : new ArrayList<>(registrations)) {
                if (registration.started && !registration.removed) {
                    report(registration, written, false);
                }
            }
        });
    }

    /** A copy of the tree with the node at path[index..] replaced; maps left empty vanish. */
    @SuppressWarnings("unchecked")
    private static Object set(Object tree, List<String> path, int index, Object node) {
        if (index == path.size()) {
            return node;
        }
        TreeMap<String, Object> map = Values.newMap();
        if (tree instanceof Map) {
            map.putAll((Map<String, Object>) tree);
        }
        Object child = set(map.get(path.get(index)), path, index + 1, node);
        if (child == null) {
            map.remove(path.get(index));
        } else {
            map.put(path.get(index), child);
        }
        return map.isEmpty() ? null : map;
    }

    private static final class Registration {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        boolean started;
        boolean removed;
        Object seen;

        Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
        }
    }

    void addListener(Query query, ValueEventListener valueListener, ChildEventListener childListener, boolean once) {
        Registration registration = new Registration(query, valueListener, childListener);
        registrations.add(registration);
        Object current = root;
        post(() -> {
            if (registration.removed) {
                return;
            }
            report(registration, current, true);
            registration.started = true;
            if (once) {
                registration.removed = true;
                registrations.remove(registration);
            }
        });
    }

    void removeListener(List<String> path, Object listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration registration = it.next();
            if ((registration.valueListener == listener || registration.childListener == listener)
                    && registration.query.path.equals(path)) {
                registration.removed = true;
                it.remove();
            }
        }
    }

    /**
     * Tells the listener what changed between what it saw last and what its query sees in this
     * tree: the whole value (always, the first time), or each child added, changed or removed.
     */
    private void report(Registration registration, Object tree, boolean first) {
        Object before = registration.seen;
        Object after = registration.query.select(read(tree, registration.query.path));
        registration.seen = after;
        DatabaseReference ref = registration.query.getRef();
        if (registration.valueListener != null) {
            if (first || !Objects.equals(before, after)) {
                registration.valueListener.onDataChange(new DataSnapshot(ref, after));
            }
            return;
        }
        Map<?, ?> oldChildren = before instanceof Map ? (Map<?, ?>) before : Collections.emptyMap();
        Map<?, ?> newChildren = after instanceof Map ? (Map<?, ?>) after : Collections.emptyMap();
        for (Map.Entry<?, ?> entry : oldChildren.entrySet()) {
            if (!newChildren.containsKey(entry.getKey()) && !registration.removed) {
                registration.childListener.onChildRemoved(new DataSnapshot(ref.child((String) entry.getKey()), entry.getValue()));
            }
        }
        String previous = null;
        for (Map.Entry<?, ?> entry : newChildren.entrySet()) {
            String key = (String) entry.getKey();
            Object old = oldChildren.get(key);
            DataSnapshot snapshot = new DataSnapshot(ref.child(key), entry.getValue());
            if (registration.removed) {
                return;
            } else if (old == null) {
                registration.childListener.onChildAdded(snapshot, previous);
            } else if (!old.equals(entry.getValue())) {
                registration.childListener.onChildChanged(snapshot, previous);
            }
            previous = key;
        }
    }
}
