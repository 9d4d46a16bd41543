/*
 * Shows one category's title and its listings in a two-column grid, both read live from Firebase
 * Realtime Database under "additional/". The category id comes in through the arguments set by
 * newInstance and is read in onCreate. onViewCreated then attaches a title listener and a listings
 * listener pair. Each pick in the sort dialog detaches the listings pair and attaches a new one
 * for the chosen order. onDestroyView detaches everything, since every callback writes into the
 * view.
 */
package com.FenbeTia.FenbeTia_android.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.FenbeTia.FenbeTia_android.R
import com.FenbeTia.FenbeTia_android.adapters.BrowseListingsAdapter
import com.FenbeTia.FenbeTia_android.extensionfunctions.remove
import com.FenbeTia.FenbeTia_android.listeners.BoundNestedKeyChildListener
import com.FenbeTia.FenbeTia_android.models.Category
import com.afollestad.materialdialogs.MaterialDialog
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import kotlinx.android.synthetic.main.fragment_category_listings.view.*
import org.jetbrains.anko.onClick
import org.jetbrains.anko.appcompat.v7.navigationIconResource

/**
 * A simple [Fragment] subclass.
 * Use the [CategoryListingsFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class CategoryListingsFragment : Fragment() {

    /**
     * Used as the title path (cut at '/' for ids containing "all") and, unchanged, as the listings
     * path; stays null when the fragment has no arguments.
     */
    private var categoryId: String? = null
    /**
     * Holds the sort dialog's item index, 0 to 2, which lines up with the SORTING_ constants;
     * getListings picks its query from this field.
     */
    var sortingType = SORTING_MOST_RECENT
    // The live listeners: the listings' are replaced on each sorting, and all are removed with
    // the view, since their updates need it.
    private var titleReference: Query? = null
    private var titleListener: ValueEventListener? = null
    private var listingsQuery: Query? = null
    private var listingsChildListener: ChildEventListener? = null
    private var listingsValueListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The key matches the one newInstance writes, so a fragment built there always gets its id
        // here.
        arguments?.let { categoryId = it.getString(ARG_CATEGORY_ID) }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.fragment_category_listings, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //region Back button
        this.view.toolbar.navigationIconResource = R.drawable.ic_arrow_left_black_24dp
        this.view.toolbar.setNavigationOnClickListener { remove() }
        //endregion

        this.view.categoryListingsRecyclerView.adapter = BrowseListingsAdapter(context, true)
        // Two columns per row; the adapter set above is swapped for a fresh one by each
        // getListings call.
        this.view.categoryListingsRecyclerView.layoutManager = GridLayoutManager(context, 2)

        getCategoryInformation()
        // The first load is most recent, which matches the dialog's preselected index 0.
        getListings(SORTING_MOST_RECENT)

        //region Category listing sort
        this.view.categoryListingsSortButton.onClick {
            MaterialDialog.Builder(activity)
                    .title("Sort listings")
                    .items(arrayListOf("Most Recent", "Price (Lowest First)", "Price (Highest First)"))
                    .itemsCallbackSingleChoice(0) { _, _, which, _ ->
                        // Remember the chosen sorting and reload the listings with it
                        sortingType = which
                        getListings(sortingType)
                        // Returning true lets the dialog accept the tapped item as the selection.
                        return@itemsCallbackSingleChoice true
                    }
                    .positiveText("Sort")
                    .negativeText("Cancel")
                    .positiveColorRes(R.color.colorPrimary)
                    .negativeColorRes(R.color.grey)
                    .build().show()
        }
        //endregion
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The listener fields can still be null, for example when no category path was found and
        // no title listener was attached.
        titleReference?.removeEventListener(titleListener)
        listingsQuery?.removeEventListener(listingsChildListener)
        listingsQuery?.removeEventListener(listingsValueListener)
    }

    /**
     * Works out the category node from the id, listens to it and writes its title into the toolbar
     * title view on every change.
     */
    private fun getCategoryInformation() {
        // "all" ids carry a sub path; only the part before the first '/' names the category
        val categoryPath =
                when {
                    categoryId != null && categoryId!!.contains("all") ->
                        categoryId?.substring(0, categoryId!!.indexOf('/'))
                    else -> categoryId
                }
        // Nothing to look up without a category
        if (categoryPath == null) return

        // For an id "abc/def" that contains "all", the cut above leaves "abc", so this reads
        // "additional/categories/abc".
        val categoryReference = FirebaseDatabase.getInstance().getReference("additional/categories/$categoryPath")
        // Kept so onDestroyView can detach exactly this reference's listener.
        titleReference = categoryReference
        titleListener = categoryReference.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot?) {
                try {
                    // When the node is missing or the view is gone, the NullPointerException
                    // thrown here or on the next line is swallowed, and the title stays as it was.
                    val category: Category = snapshot!!.getValue(Category::class.java)
                    view.categoryListingsTitle.text = category.title
                } catch (ignored: NullPointerException) {}
            }

            override fun onCancelled(error: DatabaseError?) {
                val tag = javaClass.simpleName
                Log.e(tag, "Category value event listener cancelled: ${error!!.message}", error.toException())
            }
        })
    }

    /**
     * Detaches the previous listings listeners first, so an old query can't keep filling the new
     * adapter. The fresh adapter empties the grid before the new query's children arrive.
     */
    internal fun getListings(sorting: Int = sortingType) {
        listingsQuery?.removeEventListener(listingsChildListener)
        listingsQuery?.removeEventListener(listingsValueListener)
        view.categoryListingsRecyclerView.adapter = BrowseListingsAdapter(context, true)

        // Most recent, and any value other than 1 or 2, orders by key with no limit.
        var listingsReference: Query = FirebaseDatabase.getInstance().getReference("additional/category_listings/$categoryId").orderByKey()
        if (sortingType == SORTING_PRICE_LOWEST_FIRST) {
            // Ascending by the "price" child, keeping the first 100: of 150 listings, the 100
            // lowest prices.
            listingsReference = FirebaseDatabase.getInstance().getReference("additional/category_listings/$categoryId")
                    .orderByChild("price")
                    .limitToFirst(100)
        } else if (sortingType == SORTING_PRICE_HIGHEST_FIRST) {
            // Same order, but keeps the last 100: of 150 listings, the 100 highest prices.
            listingsReference = FirebaseDatabase.getInstance().getReference("additional/category_listings/$categoryId")
                    .orderByChild("price")
                    .limitToLast(100)
        }

        //region Recycler View
        listingsQuery = listingsReference
        // Child events feed the recycler view through the bound listener, which is given the
        // "listings" key.
        listingsChildListener = listingsReference.addChildEventListener(BoundNestedKeyChildListener(view.categoryListingsRecyclerView, "listings"))
        //endregion
        //region Helper text
        listingsValueListener = listingsReference.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot?) {
                try {
                    // The helper text shows only when the query returns no children. With the
                    // price sorts the count is at most 100.
                    view.categoryListingsHelperText.visibility = if (snapshot!!.children.count() > 0) View.GONE else View.VISIBLE
                } catch (exception: Exception) {
                    // This is only a temporary fix
                    Log.e(javaClass.simpleName, "Temporary fix for Kotlin error", exception)
                }
            }

            override fun onCancelled(error: DatabaseError?) {
                val tag = javaClass.simpleName
                Log.e(tag, "Category listings count cancelled: ${error!!.message}", error.toException())
            }
        })
        //endregion
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param categoryId The ID of the category whose listings are shown.
         * @return A new instance of fragment CategoryListingsFragment.
         */
        fun newInstance(categoryId: String) =
                CategoryListingsFragment().apply {
                    // The id travels in the arguments bundle, which onCreate reads back.
                    arguments = Bundle().apply {
                        putString(ARG_CATEGORY_ID, categoryId)
                    }
                }

        private const val ARG_CATEGORY_ID = "categoryId"

        /**
         * The three values follow the order of the dialog items: recent, lowest price, highest
         * price.
         */
        private const val SORTING_MOST_RECENT = 0
        private const val SORTING_PRICE_LOWEST_FIRST = 1
        private const val SORTING_PRICE_HIGHEST_FIRST = 2
    }
}
