/*
 * Stand-in for Firebase Realtime Database's DatabaseError (com.google.firebase.database), which is
 * not served here. The in-memory tree never cancels a listener, so none is ever made; the app's
 * onCancelled handlers only read it.
 */
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public DatabaseException toException() {
        return new DatabaseException(message);
    }
}
