/*
 * Keeps an ordered list of Firebase snapshots for a RecyclerView and turns snapshot events into
 * item notifications. Subclasses supply the view holders, since the base onCreateViewHolder
 * returns null and onBindViewHolder does nothing. add, remove and change find entries by snapshot
 * key. refresh swaps in a whole list. onAttachedToRecyclerView stores the RecyclerView that add
 * later scrolls.
 */
package com.FenbeTia.FenbeTia_android.adapters

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.google.firebase.database.DataSnapshot

open class FirebaseAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var attachedRecyclerView: RecyclerView? = null

    var snapshots: MutableList<DataSnapshot?> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? {
        return null
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

    }

    override fun getItemCount(): Int {
        return snapshots.size
    }

    open fun refresh(updatedSnapshots: MutableList<DataSnapshot?>) {
        // The caller's list object itself is kept, so later edits to it reach the adapter without
        // any notification.
        this.snapshots = updatedSnapshots
        notifyDataSetChanged()
    }

    open fun clear() {
        snapshots.clear()
        notifyDataSetChanged()
    }

    /**
     * A new key is inserted at position, which must lie in 0..size, or at 0 when reverseLayout is
     * set, which ignores position. With three entries and no position, it goes to index 3. A key
     * already present is replaced where it stands.
     */
    open fun add(snapshot: DataSnapshot?, position: Int = snapshots.size, reverseLayout: Boolean = false) {
        val index = snapshots.indexOfFirst {
            it!!.key == snapshot!!.key
        }

        if (index < 0) {
            snapshots.add(if (reverseLayout) 0 else position, snapshot)
            notifyItemInserted(if (reverseLayout) 0 else position)
        } else {
            snapshots[index] = snapshot
            notifyItemChanged(index)
        }
        // This scrolls even when an existing entry was only replaced.
        if (reverseLayout) {
            attachedRecyclerView?.scrollToPosition(0)
        }
    }

    open fun remove(snapshot: DataSnapshot?) {
        val index = snapshots.indexOfFirst {
            it?.key == snapshot?.key
        }
        // An unknown key leaves the list and the view unchanged.
        if (index > -1) {
            snapshots.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    open fun change(snapshot: DataSnapshot?) {
        val index = snapshots.indexOfFirst {
            it?.key == snapshot?.key
        }
        snapshots[index] = snapshot
        notifyItemChanged(index)
    }

    open fun move(snapshot: DataSnapshot?) {

    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView?) {
        super.onAttachedToRecyclerView(recyclerView)
        attachedRecyclerView = recyclerView
    }
}
