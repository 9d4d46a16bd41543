/*
 * Treats the watched location as an index whose child keys point at nodes under a second path, and
 * keeps a RecyclerView's FirebaseAdapter in step with those nodes. For every child event the key
 * is appended to nestedReferenceUrl, the target node is read once, and the adapter is updated with
 * that target snapshot rather than with the index entry. Adapter calls therefore happen only when
 * each lookup completes, not during the index event itself.
 */
package com.FenbeTia.FenbeTia_android.listeners

import android.support.v7.widget.RecyclerView
import android.util.Log

import com.FenbeTia.FenbeTia_android.adapters.FirebaseAdapter
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

/** Resolves each child's key under [nestedReferenceUrl] and forwards the resolved node to the adapter. */
class BoundNestedKeyChildListener(val recyclerView: RecyclerView, val nestedReferenceUrl: String,
                                  val reverseItems: Boolean = false) : ChildEventListener {

    /**
     * previousChildKey is never used here or in the other events; ordering comes only from the
     * adapter's own handling of the target snapshot.
     */
    override fun onChildAdded(dataSnapshot: DataSnapshot?, previousChildKey: String?) {
        // Builds the target path by interpolation: with nestedReferenceUrl "posts" and an index
        // child keyed "p1", the read goes to "posts/p1". A null index snapshot throws
        // NullPointerException at the !!.
        val child = FirebaseDatabase.getInstance().getReference("$nestedReferenceUrl/${dataSnapshot!!.key}")
        // A single-value read fires once and detaches, so later edits to the target node reach the
        // adapter only through a new event on the index.
        child.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot?) {
                // A key whose target node is absent adds nothing; reverseItems is passed only for
                // adds, not for the other events.
                if (dataSnapshot?.value != null) {
                    (recyclerView.adapter as FirebaseAdapter).add(dataSnapshot, reverseLayout = reverseItems)
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
                // Tags the log with the outer listener's class name rather than the anonymous read
                // listener's.
                Log.e(this@BoundNestedKeyChildListener::class.java.simpleName,
                        "Nested listener in BoundNestedChildListener cancelled ${databaseError.message}",
                        databaseError.toException())
            }
        })
    }

    override fun onChildRemoved(dataSnapshot: DataSnapshot?) {
        val child = FirebaseDatabase.getInstance().getReference("$nestedReferenceUrl/${dataSnapshot!!.key}")
        child.addListenerForSingleValueEvent(object : ValueEventListener {
            // Unlike the other events, the target snapshot goes to remove without a value check,
            // even when the node holds no data.
            override fun onDataChange(dataSnapshot: DataSnapshot?) {
                (recyclerView.adapter as FirebaseAdapter).remove(dataSnapshot)
            }

            override fun onCancelled(databaseError: DatabaseError) {
                Log.e(this@BoundNestedKeyChildListener::class.java.simpleName,
                        "Nested listener in BoundNestedChildListener cancelled ${databaseError.message}",
                        databaseError.toException())
            }
        })
    }

    override fun onChildChanged(dataSnapshot: DataSnapshot?, previousChildKey: String?) {
        // Re-reads the target, so the adapter receives the target's current contents rather than
        // the changed index entry.
        val child = FirebaseDatabase.getInstance().getReference("$nestedReferenceUrl/${dataSnapshot!!.key}")
        child.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot?) {
                if (dataSnapshot?.value != null) {
                    (recyclerView.adapter as FirebaseAdapter).change(dataSnapshot)
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
                Log.e(this@BoundNestedKeyChildListener::class.java.simpleName,
                        "Nested listener in BoundNestedChildListener cancelled ${databaseError.message}",
                        databaseError.toException())
            }
        })
    }

    /**
     * A move also re-reads the target, and the adapter repositions using that target snapshot.
     */
    override fun onChildMoved(dataSnapshot: DataSnapshot?, previousChildKey: String?) {
        val child = FirebaseDatabase.getInstance().getReference("$nestedReferenceUrl/${dataSnapshot!!.key}")
        child.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot?) {
                if (dataSnapshot?.value != null) {
                    (recyclerView.adapter as FirebaseAdapter).move(dataSnapshot)
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
                Log.e(this@BoundNestedKeyChildListener::class.java.simpleName,
                        "Nested listener in BoundNestedChildListener cancelled ${databaseError.message}",
                        databaseError.toException())
            }
        })
    }

    /**
     * Cancellation of the index listener itself only logs; the adapter keeps what it has.
     */
    override fun onCancelled(databaseError: DatabaseError) {
        Log.e(this::class.java.simpleName, "BoundNestedChildListener cancelled ${databaseError.message}",
                databaseError.toException())
    }

}
