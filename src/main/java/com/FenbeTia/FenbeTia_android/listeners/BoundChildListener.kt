/*
 * Mirrors the child events of a database location onto a RecyclerView: each add, change, move or
 * removal snapshot goes straight to the view's FirebaseAdapter, which owns the list. The adapter
 * is looked up and cast on every event, so it must already be a FirebaseAdapter when events
 * arrive. The class is open, so subclasses may override single events.
 */
package com.FenbeTia.FenbeTia_android.listeners

import android.support.v7.widget.RecyclerView
import android.util.Log

import com.FenbeTia.FenbeTia_android.adapters.FirebaseAdapter
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError

/** Forwards child events of a database location to the [FirebaseAdapter] of a [RecyclerView]. */
open class BoundChildListener(val recyclerView: RecyclerView) : ChildEventListener {
    override fun onChildAdded(dataSnapshot: DataSnapshot?, previousChildKey: String?) {
        // A snapshot with no value (an absent node) is not passed on, so the adapter is not given
        // empty entries.
        if (dataSnapshot?.value != null) {
            (recyclerView.adapter as FirebaseAdapter).add(dataSnapshot)
        }
    }

    override fun onChildRemoved(dataSnapshot: DataSnapshot?) {
        (recyclerView.adapter as FirebaseAdapter).remove(dataSnapshot)
    }

    override fun onChildChanged(dataSnapshot: DataSnapshot?, previousChildKey: String?) {
        if (dataSnapshot?.value != null) {
            (recyclerView.adapter as FirebaseAdapter).change(dataSnapshot)
        }
    }

    override fun onChildMoved(dataSnapshot: DataSnapshot?, previousChildKey: String?) {
        if (dataSnapshot?.value != null) {
            (recyclerView.adapter as FirebaseAdapter).move(dataSnapshot)
        }
    }

    /**
     * Only logs the error, tagged with the runtime class name; the adapter keeps the items it
     * already has.
     */
    override fun onCancelled(databaseError: DatabaseError) {
        Log.e(this::class.java.simpleName, "RecyclerViewChildListener cancelled ${databaseError.message}",
                databaseError.toException())
    }

}
