/*
 * Shows listing cards in a RecyclerView, built on FirebaseAdapter's list of Firebase snapshots.
 * onCreateViewHolder inflates a full-width or a regular item layout, chosen once by isFullWidth.
 * onBindViewHolder passes the snapshot at each position to ListingViewHolder. The holder maps the
 * snapshot to a Listing, fills in the image, title and price, and sets a click that opens
 * ListingDetailFragment for the snapshot's key. The snapshot list itself is changed only through
 * the base class's refresh, add, remove and change calls.
 */
package com.FenbeTia.FenbeTia_android.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.FenbeTia.FenbeTia_android.R
import com.FenbeTia.FenbeTia_android.extensionfunctions.launchFragment
import com.FenbeTia.FenbeTia_android.fragments.ListingDetailFragment
import com.FenbeTia.FenbeTia_android.models.Listing
import com.bumptech.glide.Glide
import com.google.firebase.database.DataSnapshot
import org.jetbrains.anko.onClick

/**
 * The context inflates views, runs Glide and opens the detail screen, and launchFragment does
 * nothing unless this context is an AppCompatActivity.
 */
class BrowseListingsAdapter(var context: Context, val isFullWidth: Boolean = false): FirebaseAdapter() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? {
        val view = LayoutInflater.from(context).inflate(
                if (isFullWidth)
                    R.layout.view_listing_item_match_parent
                else
                    R.layout.view_listing_item,
                parent, false)
        return ListingViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ListingViewHolder) {
            holder.bindData(snapshots[position])
        }
    }

    inner class ListingViewHolder(var view: View) : RecyclerView.ViewHolder(view) {

        fun bindData(snapshot: DataSnapshot?) {
            // A null entry leaves the holder untouched, so it keeps whatever it was last bound to.
            if (snapshot != null) {
                // The click is set again on every bind, so a recycled view opens the listing it
                // now shows rather than the one it showed before, and it uses R.id.container
                // instead of launchFragment's default container.
                view.onClick {
                    context.launchFragment(ListingDetailFragment.newInstance(snapshot.key), R.id.container)
                }
                val listing = snapshot.getValue(Listing::class.java)
                if (listing != null) {
                    if (listing.images != null) {
                        // Only the first image is loaded; without images, the image that a
                        // recycled view showed (or still loads) for another listing is cleared.
                        Glide.with(context).load(listing.images!![0]).into(view.findViewById<ImageView>(R.id.browseListingItemImage))
                    } else {
                        Glide.clear(view.findViewById<ImageView>(R.id.browseListingItemImage))
                    }
                    view.findViewById<TextView>(R.id.browseListingItemTitle).text = listing.title
                    view.findViewById<TextView>(R.id.browseListingItemPrice).text = listing.price
                }
            }
        }
    }
}
