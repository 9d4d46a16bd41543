/*
 * Stand-in for Firebase Realtime Database's ChildEventListener (com.google.firebase.database),
 * which is not served here. onChildMoved is part of the interface the app implements; this
 * stand-in never calls it (the app's handlers do nothing with it).
 */
package com.google.firebase.database;

public interface ChildEventListener {

    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
