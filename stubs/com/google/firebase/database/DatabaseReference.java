/*
 * Stand-in for Firebase Realtime Database's DatabaseReference (com.google.firebase.database),
 * which is not served here: a location in the tree, to read (as a Query) and to write.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path);
    }

    /** The location at a relative path below this one ("a/b" goes two levels down). */
    public DatabaseReference child(String path) {
        // Unlike the library, keys with '.', '#', '$', '[' or ']' are not rejected.
        List<String> childPath = new ArrayList<>(this.path);
        childPath.addAll(FirebaseDatabase.split(path));
        return new DatabaseReference(database, Collections.unmodifiableList(childPath));
    }

    /** A new child with a unique key that sorts after every key pushed before it. */
    public DatabaseReference push() {
        return child(database.nextPushKey());
    }

    /** The last part of the path, or null for the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** Writes a String, Boolean, number, Map, List or bean here; null removes what is here. */
    public void setValue(Object value) {
        database.write(path, Values.toNode(value));
    }

    public void removeValue() {
        database.write(path, null);
    }

    /**
     * On the main looper: hands the current value to the handler, writes what it returns and
     * calls onComplete with the value now stored.
     */
    public void runTransaction(Transaction.Handler handler) {
        // The library may run doTransaction several times off the main thread; here it runs once,
        // on the main looper.
        database.post(() -> {
            Transaction.Result result = handler.doTransaction(new MutableData(database.read(path)));
            if (result != null) {
                database.write(path, result.node);
            }
            handler.onComplete(null, result != null, new DataSnapshot(this, database.read(path)));
        });
    }
}
