/*
 * Stand-in for Firebase Realtime Database's DatabaseException (com.google.firebase.database),
 * which is not served here: thrown when a value can't be read as the class asked for.
 */
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    public DatabaseException(String message) {
        super(message);
    }
}
