/*
 * Collects the listing description. Confirm trims the text and shows an error on the field if it
 * is empty. Otherwise it stores the text in the shared FenbeTia.tempNewListing and opens
 * AddListingPriceFragment. The back button only removes this fragment.
 */
package com.FenbeTia.FenbeTia_android.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.FenbeTia.FenbeTia_android.FenbeTia
import com.FenbeTia.FenbeTia_android.R
import com.FenbeTia.FenbeTia_android.extensionfunctions.launchFragment
import com.FenbeTia.FenbeTia_android.extensionfunctions.remove
import com.rengwuxian.materialedittext.MaterialEditText
import org.jetbrains.anko.onClick

class AddListingFurtherDetailsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.fragment_add_listing_further_details, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getView().findViewById<ImageView>(R.id.addListingFurtherDetailsBackButton).onClick {
            this@AddListingFurtherDetailsFragment.remove()
        }

        // Each tap rereads the field, so correcting the text and tapping again passes without any
        // other reset.
        getView().findViewById<TextView>(R.id.addListingFurtherDetailsConfirmButton).onClick {
            val description = getView().findViewById<MaterialEditText>(R.id.addListingFurtherDetailsDescription).text.toString().trim()
            var isValid = true

            if (description.length <= 0) {
                getView().findViewById<MaterialEditText>(R.id.addListingFurtherDetailsDescription).error = "Description is required"
                isValid = false
            }

            if (isValid) {
                // With a null draft the description is silently not stored, yet the flow still
                // advances to the price step.
                FenbeTia.tempNewListing?.description = description
                onFurtherDetailsConfirmed()
            }
        }
    }

    private fun onFurtherDetailsConfirmed() {
        FenbeTia.tempNewListing

        // The description is saved to the shared draft before this launch, so the price step opens
        // with it already in place.
        activity.launchFragment(AddListingPriceFragment())
    }
}
