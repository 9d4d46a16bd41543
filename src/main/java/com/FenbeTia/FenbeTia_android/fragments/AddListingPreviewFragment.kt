/*
 * Previews a draft listing held in shared FenbeTia fields and posts it to Firebase when confirmed.
 * setData reads the draft and image bytes to fill the views and the overview list. saveListing
 * uploads the image to Storage under a key newly pushed into the "listings" node. On success it
 * writes the listing, indexes it by category or subcategory, pops the back stack and clears the
 * draft fields. On failure it restores the confirm button. The image bytes must be non-null when
 * Post is pressed, and the host activity must be a MainActivity.
 */
package com.FenbeTia.FenbeTia_android.fragments

import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.FenbeTia.FenbeTia_android.FenbeTia
import com.FenbeTia.FenbeTia_android.MainActivity
import com.FenbeTia.FenbeTia_android.R
import com.FenbeTia.FenbeTia_android.extensionfunctions.remove
import com.bumptech.glide.Glide
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage

import java.util.Date
import java.util.HashMap

import kotlinx.android.synthetic.main.fragment_add_listing_preview.*
import kotlinx.android.synthetic.main.view_listing_overview_item.view.*

import org.jetbrains.anko.onClick

class AddListingPreviewFragment : Fragment() {

    override fun onCreateView(
            inflater: LayoutInflater?,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater!!.inflate(R.layout.fragment_add_listing_preview, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setData()


        listingPreviewBackButton.onClick { remove() }
        listingPreviewConfirmButton.onClick { saveListing() }
    }

    private fun setData() {
        // A null draft leaves the title, price and description empty instead of failing.
        val tempListing = FenbeTia.tempNewListing

        listingPreviewTitle.text = tempListing?.title
        listingPreviewPrice.text = tempListing?.price
        listingPreviewDescription.text = tempListing?.description
        Glide.with(context).load(FenbeTia.tempNewListingImageData).into(listingPreviewImageView)

        // The recycler is only set up when the draft has overview items.
        tempListing?.overview_items?.let {
            listingPreviewOverviewRecyclerView.adapter = ListingPreviewOverviewAdapter()
            listingPreviewOverviewRecyclerView.layoutManager = LinearLayoutManager(activity)
            (listingPreviewOverviewRecyclerView.adapter as ListingPreviewOverviewAdapter).setItems(it)
        }

    }

    private fun saveListing() {
        // Disable further clicks while the upload is running
        listingPreviewConfirmButton.setOnClickListener {  }
        listingPreviewConfirmButton.visibility = View.INVISIBLE
        listingPreviewConfirmButtonProgressWheel.visibility = View.VISIBLE

        // push() creates a unique key on the client before anything is written. That key names
        // both the Storage folder and the database record, so the image lands at
        // listings/<key>/images/image.jpg.
        val newListingRef = FirebaseDatabase.getInstance().getReference("listings").push()
        val storageRef = FirebaseStorage.getInstance().getReference("listings").child(newListingRef.key).child("images").child("image.jpg")
        // The !! throws if no image bytes were stored.
        storageRef.putBytes(FenbeTia.tempNewListingImageData!!).addOnSuccessListener {
            // Left while the upload ran: nothing is posted, and the draft stays for another Post.
            if (!isAdded) return@addOnSuccessListener
            val imageUrl = it.metadata?.downloadUrl.toString()
            FenbeTia.tempNewListing?.images = arrayListOf(imageUrl)
            FenbeTia.tempNewListing?.author_id = FirebaseAuth.getInstance().currentUser?.uid
            // Stored in seconds: 1,500,000,000,123 ms becomes 1,500,000,000.
            FenbeTia.tempNewListing?.created_at = Date().time / 1000
            // The write is not awaited, so the index writes and navigation go ahead at once.
            newListingRef.setValue(FenbeTia.tempNewListing)
            // Without a subcategory the key goes under the category's "all" node, otherwise under
            // sub_categories/<id>; the value true only marks membership.
            if (FenbeTia.tempNewListingSubcategoryId == null) {
                FirebaseDatabase.getInstance().getReference("additional/category_listings/${FenbeTia.tempNewListingCategoryId}/all").child(newListingRef.key).setValue(true)
            } else {
                FirebaseDatabase.getInstance().getReference("additional/category_listings/${FenbeTia.tempNewListingCategoryId}/sub_categories/${FenbeTia.tempNewListingSubcategoryId}").child(newListingRef.key).setValue(true)
            }
            // 0..5 is inclusive, so this makes six pop calls.
            for (i in 0..5) {
                activity.supportFragmentManager.popBackStack()
            }
            // The draft is cleared only here, after a successful upload.
            FenbeTia.tempNewListing = null
            FenbeTia.tempNewListingImageData = null
            FenbeTia.tempNewListingCategoryId= null
            FenbeTia.tempNewListingSubcategoryId = null
            (activity as MainActivity).scrollPagerToPosition(4, false)
            remove()
        }.addOnFailureListener {
            // The fragment may have left while the upload ran; the guard skips touching its views.
            if (!isAdded) return@addOnFailureListener
            Snackbar.make(listingPreviewConfirmButton, "Failed to add listing: " + it.message, Snackbar.LENGTH_LONG).show()
            // The button comes back, so the user can try again.
            listingPreviewConfirmButton.visibility = View.VISIBLE
            listingPreviewConfirmButtonProgressWheel.visibility = View.GONE
            listingPreviewConfirmButton.onClick { saveListing() }
        }
    }

    /**
     * Shows each overview map as a title/value row.
     */
    inner class ListingPreviewOverviewAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Each element is a map, and only its first key is shown.
         */
        var overviewItems: ArrayList<HashMap<String, String>> = ArrayList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? {
            val view = LayoutInflater.from(context).inflate(R.layout.view_listing_overview_item, parent, false)
            return ListingOverviewItemViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // onCreateViewHolder always returns this holder type, so every row is bound.
            if (holder is ListingOverviewItemViewHolder) holder.bindData(overviewItems[position])
        }

        override fun getItemCount() = overviewItems.size

        fun setItems(items: ArrayList<HashMap<String, String>>) {
            // Keeps the given list itself rather than a copy, then redraws all rows.
            overviewItems = items
            notifyDataSetChanged()
        }

        inner class ListingOverviewItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bindData(overviewItemMap: HashMap<String, String>) {
                // first() throws on an empty map. With several entries, HashMap order decides
                // which key shows. For {"condition": "new"} the row reads "Condition" / "new".
                val key = overviewItemMap.keys.first()
                itemView.overviewItemTitle.text = key.capitalize()
                itemView.overviewItemValue.text = overviewItemMap[key]

            }
        }

    }

}
