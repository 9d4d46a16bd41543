package com.FenbeTia.FenbeTia_android.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.FenbeTia.FenbeTia_android.R
import com.FenbeTia.FenbeTia_android.extensionfunctions.remove
import com.FenbeTia.FenbeTia_android.models.Listing
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.text.NumberFormat
import java.util.Locale
import kotlinx.android.synthetic.main.fragment_edit_listing.view.*
import org.jetbrains.anko.onClick

/**
 * A simple [Fragment] subclass.
 * Use the [EditListingFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class EditListingFragment : Fragment() {

    private var listingId: String = ""
    // The live listing listener, removed with the view, since its updates need the view.
    private var listingListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            listingId = it.getString(ARG_LISTING_ID)
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.fragment_edit_listing, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view.editListingBackButton.onClick {
            remove()
        }

        this.view.editListingConfirmButton.onClick {
            saveListing()
        }

        getListing()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        listingListener?.let { FirebaseDatabase.getInstance().getReference("listings/$listingId").removeEventListener(it) }
    }

    private fun getListing() {
        val listingReference = FirebaseDatabase.getInstance().getReference("listings/$listingId")
        // The listener stays attached while the view lives, so every change to the listing
        // overwrites the title, description and price fields.
        listingListener = listingReference.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot?) {
                // A deleted listing reads as null and leaves the fields as they are.
                val listing: Listing = snapshot!!.getValue(Listing::class.java) ?: return
                // The view is only touched while the fragment is attached.
                if (isAdded) {
                    view.editListingTitle.setText(listing.title)
                    view.editListingDescription.setText(listing.description)
                    // The stored price is euro text such as "€1,250.50"; the field takes the
                    // number, "1250.50", that saveListing formats again.
                    view.editListingPrice.setText(listing.price?.replace(Regex("[^0-9.]"), ""))
                }
            }

            override fun onCancelled(error: DatabaseError?) {}
        })
    }

    private fun saveListing() {
        // Input is trimmed, then its first letter is capitalized.
        val title = view.editListingTitle.text.toString().trim().capitalize()
        val description = view.editListingDescription.text.toString().trim().capitalize()
        val price = view.editListingPrice.text.toString().trim()

        var isValid = true

        if (title.isEmpty()) {
            isValid = false
            view.editListingTitle.error = "Title is required"
        }

        if (description.isEmpty()) {
            isValid = false
            view.editListingDescription.error = "Description is required"
        }

        // An empty price, or one that is no number (a lone "."), blocks saving but shows no field
        // error.
        if (price.toDoubleOrNull() == null) {
            isValid = false
        }

        if (isValid) {
            val priceDouble = price.toDouble()
            val localeMalta = Locale("mt")
            val currencyFormat = NumberFormat.getCurrencyInstance(localeMalta)
            // The Maltese currency format's generic currency sign is swapped for the euro sign.
            var formattedPrice = currencyFormat.format(priceDouble).replace("\u00a4", "\u20ac")
            // Whole prices drop their cents: "€12.00" becomes "€12", while "€12.50" is unchanged.
            if (formattedPrice.contains(".00")) {
                formattedPrice = formattedPrice.removeSuffix(".00")
            }

            val listingRef = FirebaseDatabase.getInstance().getReference("listings/$listingId")
            // Each field is written with a separate setValue call, so the four writes land
            // independently.
            listingRef.child("title").setValue(title)
            // canonical_title holds the lowercased title and must change whenever title does.
            listingRef.child("canonical_title").setValue(title.toLowerCase())
            listingRef.child("description").setValue(description)
            // The price is stored as the formatted text, not as a number.
            listingRef.child("price").setValue(formattedPrice)

            // The fragment closes right after the writes are issued, without waiting for them to
            // complete.
            remove()
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param listingId The ID of the listing to be edited.
         * @return A new instance of fragment EditListingFragment.
         */
        fun newInstance(listingId: String) =
                EditListingFragment().apply {
                    arguments = Bundle().apply {
                        putString(ARG_LISTING_ID, listingId)
                    }
                }

        private const val ARG_LISTING_ID = "argListingId"
    }
}
