/*
 * Stand-in for Firebase Realtime Database's Transaction (com.google.firebase.database), which is
 * not served here: the handler that DatabaseReference.runTransaction calls, and its result.
 */
package com.google.firebase.database;

public class Transaction {

    private Transaction() {
    }

    public interface Handler {
        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    /** The value to write. */
    public static class Result {
        final Object node;

        private Result(Object node) {
            this.node = node;
        }
    }

    /**
     * There is no abort() here, unlike the library.
     */
    public static Result success(MutableData data) {
        return new Result(data.node);
    }
}
