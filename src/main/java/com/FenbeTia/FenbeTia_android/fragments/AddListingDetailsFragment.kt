/*
 * Runs the first step of creating a listing: it starts an empty draft in the shared
 * FenbeTia.tempNewListing and lets the user open the category picker. Confirm only warns until
 * onCategorySelected receives a category. That call records the category, shows it and swaps in a
 * confirm handler. The new handler checks the title, writes it into the draft and opens
 * AddListingMoreInformationFragment with the overview URL. Later steps keep filling the same
 * shared draft.
 */
package com.FenbeTia.FenbeTia_android.fragments

import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.FenbeTia.FenbeTia_android.FenbeTia
import com.FenbeTia.FenbeTia_android.R
import com.FenbeTia.FenbeTia_android.extensionfunctions.launchFragment
import com.FenbeTia.FenbeTia_android.extensionfunctions.remove
import com.FenbeTia.FenbeTia_android.models.Listing
import com.rengwuxian.materialedittext.MaterialEditText
import org.jetbrains.anko.onClick

class AddListingDetailsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.fragment_add_listing_details, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getView().findViewById<ImageView>(R.id.addListingBackButton).onClick {
            this@AddListingDetailsFragment.remove()
        }

        // This handler only warns; onCategorySelected later replaces it, so confirming is
        // impossible until a category has been chosen.
        getView().findViewById<TextView>(R.id.addListingConfirmButton).onClick {
            Snackbar.make(getView().findViewById<TextView>(R.id.addListingConfirmButton), "No category selected", Snackbar.LENGTH_LONG).show()
        }

        getView().findViewById<LinearLayout>(R.id.addListingSelectCategoryButton).onClick {
            activity.launchFragment(CategoriesFragment.newInstance(true))
        }

        // Every time the view is created, the draft is replaced by an empty Listing, so anything
        // stored in it before is dropped.
        FenbeTia.tempNewListing = Listing()
    }

    /**
     * The top-level category is always stored. A blank subCategoryTitle clears the subcategory;
     * otherwise the subcategory is stored too and shown as the one picked.
     */
    fun onCategorySelected(categoryTitle: String, subCategoryTitle: String = "", overviewUrl: String) {
        // The safe calls mean that if the draft is null, nothing is stored, but the label and
        // confirm button still update.
        FenbeTia.tempNewListing?.category = categoryTitle
        if (subCategoryTitle.isEmpty()) {
            FenbeTia.tempNewListing?.sub_category = null
            getView().findViewById<TextView>(R.id.addListingSelectedCategory).text = categoryTitle
        } else {
            FenbeTia.tempNewListing?.sub_category = subCategoryTitle
            getView().findViewById<TextView>(R.id.addListingSelectedCategory).text = subCategoryTitle
        }

        // Installing the validating listener here replaces the snackbar one, and it captures this
        // call's overviewUrl; picking again replaces it with the newer URL.
        getView().findViewById<TextView>(R.id.addListingConfirmButton).onClick {
            var isValid = true

            val title = getView().findViewById<MaterialEditText>(R.id.addListingTitle).text.toString().trim()
            // The title is trimmed first, so input made only of spaces counts as empty and gets
            // the error instead of moving on.
            if (title.length <= 0) {
                getView().findViewById<MaterialEditText>(R.id.addListingTitle).error = "Title is required"
                isValid = false
            }

            if (isValid) {
                // Two forms are stored: for input "  red Bike " the title becomes "Red Bike" and
                // canonical_title "red bike".
                FenbeTia.tempNewListing?.title = title.capitalize()
                FenbeTia.tempNewListing?.canonical_title = title.toLowerCase()
                activity.launchFragment(AddListingMoreInformationFragment.newInstance(overviewUrl))
            }
        }
    }
}
