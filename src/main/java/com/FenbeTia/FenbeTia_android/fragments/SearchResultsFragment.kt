/*
 * Shows the "listings" entries whose canonical_title starts with a query string, in a two-column
 * grid. The query arrives in the arguments bundle that newInstance builds and onCreate reads.
 * onViewCreated sets up the toolbar and the adapter, then calls search. search attaches two
 * listeners to one database query: a child listener that feeds the grid, and a value listener that
 * shows or hides the empty-results text. onDestroyView detaches both listeners from the stored
 * query.
 */
package com.FenbeTia.FenbeTia_android.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.FenbeTia.FenbeTia_android.R
import com.FenbeTia.FenbeTia_android.adapters.BrowseListingsAdapter
import com.FenbeTia.FenbeTia_android.adapters.FirebaseAdapter
import com.FenbeTia.FenbeTia_android.extensionfunctions.remove
import com.FenbeTia.FenbeTia_android.listeners.BoundChildListener
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener

import kotlinx.android.synthetic.main.fragment_search_results.*

import org.jetbrains.anko.appcompat.v7.setNavigationIconResource

class SearchResultsFragment : Fragment() {

    var query: String = ""
    // The search's query and listeners, removed with the view, since their updates need it.
    private var searchQuery: Query? = null
    private var searchChildListener: ChildEventListener? = null
    /**
     * Both listeners stay null until search runs, so onDestroyView does nothing if no search was
     * started.
     */
    private var searchValueListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            query = it.getString(ARG_QUERY)
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater!!.inflate(R.layout.fragment_search_results, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbar.setNavigationIconResource(R.drawable.ic_arrow_left_black_24dp)
        toolbar.setNavigationOnClickListener {
            remove()
        }

        searchResultsRecyclerView.adapter = BrowseListingsAdapter(context, true)
        // Two results per row.
        searchResultsRecyclerView.layoutManager = GridLayoutManager(context, 2)

        search(query)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        searchQuery?.removeEventListener(searchChildListener)
        searchQuery?.removeEventListener(searchValueListener)
    }

    private fun search(query: String) {
        // The query is shown in quotes, so "bike" displays as 'bike'.
        searchResultsQueryText.text = "'$query'"
        (searchResultsRecyclerView.adapter as FirebaseAdapter).clear()

        // Prefix match on the canonical title
        val queryRef = FirebaseDatabase.getInstance().getReference("listings").orderByChild("canonical_title").startAt(query).endAt(query + "\uf8ff")

        // Kept so onDestroyView can detach from the same query object. With query "bik", a title
        // such as "bike" sorts inside the start and end bounds and matches.
        searchQuery = queryRef
        // The returned listener is kept because removal needs the same instance that was added.
        searchChildListener = queryRef.addChildEventListener(BoundChildListener(searchResultsRecyclerView))

        searchValueListener = queryRef.addValueEventListener(object : ValueEventListener {

            override fun onDataChange(snapshot: DataSnapshot) {
                // A NullPointerException here is swallowed, and the helper text keeps its previous
                // state.
                try {
                    if (snapshot.hasChildren()) {
                        searchResultsHelperText.visibility = View.GONE
                    } else {
                        searchResultsHelperText.visibility = View.VISIBLE
                        searchResultsHelperText.text = "No Results Found."
                    }

                } catch (e: NullPointerException) {
                }

            }

            // Errors are ignored, so the helper text is not updated on a failed query.
            override fun onCancelled(error: DatabaseError?) {}
        })
    }

    companion object {

        /**
         * The same key is used to write the bundle in newInstance and to read it in onCreate.
         */
        private const val ARG_QUERY = "query"

        /**
         * Create the fragment through this function so that onCreate finds the query in its
         * arguments.
         */
        fun newInstance(query: String) =
            SearchResultsFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_QUERY, query)
                }
            }
    }
}
