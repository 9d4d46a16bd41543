/*
 * Lets the user search listings by title prefix in the Firebase Realtime Database, shows the
 * matches live as they type and, for a signed-in user, shows a grid of recently opened listings.
 * onViewCreated wires up the text field, installs the two adapters and then starts the history
 * listener. Each text change runs search, which swaps the previous query's listeners for new ones.
 * Tapping a result writes its key into the user's history and opens the detail screen, while the
 * keyboard's action key opens the full results screen instead. The query and listener fields are
 * shared between search, getHistory and onDestroyView, which detaches them.
 */
package com.FenbeTia.FenbeTia_android.fragments

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.FenbeTia.FenbeTia_android.R
import com.FenbeTia.FenbeTia_android.adapters.FirebaseAdapter
import com.FenbeTia.FenbeTia_android.extensionfunctions.launchFragment
import com.FenbeTia.FenbeTia_android.extensionfunctions.showKeyboard
import com.FenbeTia.FenbeTia_android.listeners.BoundChildListener
import com.FenbeTia.FenbeTia_android.listeners.BoundNestedKeyChildListener
import com.FenbeTia.FenbeTia_android.models.Listing
import com.FenbeTia.FenbeTia_android.views.SquareImageView
import com.bumptech.glide.Glide
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.pnikosis.materialishprogress.ProgressWheel
import org.jetbrains.anko.onClick

class SearchFragment : Fragment() {
    /**
     * Host activity, set in onAttach and cleared in onDetach; the interface declares no methods,
     * so it serves only as a type check on the host.
     */
    private var mListener: OnFragmentInteractionListener? = null
    private var mSearchResultsList : List<String> = ArrayList<String>()
    private var mSearchHistoryList : List<Int> = ArrayList<Int>()
    // The last search's query and listeners, removed when the next search starts. They and the
    // history listener are removed with the view too, since their updates need it.
    private var mSearchQuery : Query? = null
    private var mSearchChildListener : ChildEventListener? = null
    private var mSearchValueListener : ValueEventListener? = null
    /**
     * Set only when a user is signed in at view creation; otherwise both stay null and the removal
     * in onDestroyView is skipped by the null-aware call.
     */
    private var mHistoryQuery : Query? = null
    private var mHistoryListener : ChildEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Inflated without attaching to container; the fragment manager adds the returned view itself.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                             savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater?.inflate(R.layout.fragment_search, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupSearchField()
        setupRecyclerViews()
        // Runs after setupRecyclerViews so the history recycler view already has its
        // HistoryAdapter when the listener is bound to it.
        getHistory()
        this.view!!.findViewById<Button>(R.id.searchCategoriesButton).onClick {
            activity.launchFragment(CategoriesFragment(), R.id.container)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // If no search has run yet, mSearchQuery is null and these calls do nothing.
        mSearchQuery?.removeEventListener(mSearchChildListener)
        mSearchQuery?.removeEventListener(mSearchValueListener)
        mHistoryQuery?.removeEventListener(mHistoryListener)
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            // A null context fails here on the !! with a NullPointerException rather than this
            // message.
            throw RuntimeException(context!!.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    interface OnFragmentInteractionListener

    /**
     * The dark overlay covers the screen while the field is in use; tapping it hides both the
     * overlay and the keyboard.
     */
    private fun setupSearchField() {
        // --- search dark view ---
        view!!.findViewById<View>(R.id.searchDarkView).onClick {
            view!!.findViewById<View>(R.id.searchDarkView).visibility = View.GONE
            activity.showKeyboard(false)
        }
        // ---

        // --- search text field ---
        view!!.findViewById<EditText>(R.id.searchTextField).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) { // gained focus
                view!!.findViewById<View>(R.id.searchDarkView).visibility = View.VISIBLE
            }
        }

        // Tapping a field that already has focus fires no focus change, so the overlay is also
        // shown on click.
        view!!.findViewById<EditText>(R.id.searchTextField).onClick {
            view!!.findViewById<View>(R.id.searchDarkView).visibility = View.VISIBLE
        }

        // Any editor action is handled, regardless of its id or key event. The text is trimmed of
        // characters up to a space and lowercased like the live search, so "  Red Bike " becomes
        // "red bike". Returning true consumes the action.
        view!!.findViewById<EditText>(R.id.searchTextField)
                .setOnEditorActionListener { _, _, _ ->
                    // pressed the search button (main one, not recycle view search results)
                    val query = view!!.findViewById<EditText>(R.id.searchTextField).text
                            .toString().trim { it <= ' ' }.toLowerCase()
                    activity.showKeyboard(false)
                    activity.launchFragment(SearchResultsFragment.newInstance(query),
                            R.id.container)
                    true
        }

        view!!.findViewById<EditText>(R.id.searchTextField)
                .addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Called on every keystroke, so each character typed starts a new search.
                val query = s.toString().trim { it <= ' ' }.toLowerCase()
                if (query.isNotEmpty()) {
                    // reset the history UI and lazy load search results
                    if (view!!.findViewById<RecyclerView>(R.id.searchResultsRecyclerView)
                            .visibility != View.VISIBLE) {
                        view!!.findViewById<RecyclerView>(R.id.searchResultsRecyclerView)
                                .visibility = View.VISIBLE
                        view!!.findViewById<TextView>(R.id.searchResultsHelperTextView)
                                .visibility = View.GONE
                        view!!.findViewById<ProgressWheel>(R.id.searchResultsProgressWheel)
                                .visibility = View.VISIBLE
                        view!!.findViewById<View>(R.id.searchResultsDivider).visibility =
                                View.VISIBLE
                    }

                    search(query)
                } else { // empty query; show history again
                    view!!.findViewById<RecyclerView>(R.id.searchResultsRecyclerView)
                            .visibility = View.GONE
                    view!!.findViewById<TextView>(R.id.searchResultsHelperTextView)
                            .visibility = View.GONE
                    view!!.findViewById<ProgressWheel>(R.id.searchResultsProgressWheel)
                            .visibility = View.GONE
                    view!!.findViewById<View>(R.id.searchResultsDivider).visibility = View.GONE
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })
        // ---
    }

    /**
     * Results are a single column, and history is a four-column grid, so the up to 12 history
     * entries fill at most three rows.
     */
    private fun setupRecyclerViews() {
        // --- search results ---
        view!!.findViewById<RecyclerView>(R.id.searchResultsRecyclerView)
                .adapter = SearchResultsAdapter()
        view!!.findViewById<RecyclerView>(R.id.searchResultsRecyclerView).layoutManager =
                LinearLayoutManager(activity)
        // ---
        // --- history
        view!!.findViewById<RecyclerView>(R.id.searchHistoryRecyclerView)
                .adapter = HistoryAdapter()
        view!!.findViewById<RecyclerView>(R.id.searchHistoryRecyclerView).layoutManager =
                GridLayoutManager(activity, 4)
        // ---
    }

    private fun search(query: String) {
        // The old listeners are removed before clearing so that children from the previous query
        // cannot be added to the emptied adapter.
        mSearchQuery?.removeEventListener(mSearchChildListener)
        mSearchQuery?.removeEventListener(mSearchValueListener)
        (view!!.findViewById<RecyclerView>(R.id.searchResultsRecyclerView).adapter
                as FirebaseAdapter).clear()

        // prefix match on the canonical title
        val queryRef = FirebaseDatabase.getInstance().getReference("listings")
                .orderByChild("canonical_title").startAt(query)
                .endAt(query + "\uf8ff")

        mSearchQuery = queryRef
        // Child events go to the results recycler view; the returned listener is kept so the next
        // search or onDestroyView can remove it.
        mSearchChildListener = queryRef.addChildEventListener(BoundChildListener(view!!.findViewById<RecyclerView>(R.id.searchResultsRecyclerView)))

        // Used only to switch the progress wheel and helper text; it receives the whole matching
        // set, both initially and after each change.
        mSearchValueListener = queryRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                                        if (snapshot.hasChildren()) {
                                            view!!.findViewById<ProgressWheel>(R.id.searchResultsProgressWheel)
                                                    .visibility = View.GONE
                                            view!!.findViewById<TextView>(R.id.searchResultsHelperTextView)
                                                    .visibility = View.GONE
                                        } else {
                                            view!!.findViewById<ProgressWheel>(R.id.searchResultsProgressWheel)
                                                    .visibility = View.GONE
                                            view!!.findViewById<TextView>(R.id.searchResultsHelperTextView)
                                                    .visibility = View.VISIBLE
                                            view!!.findViewById<TextView>(R.id.searchResultsHelperTextView)
                                                    .text = "No Results Found."
                                        }
            }

            // On cancellation nothing changes, so the wheel keeps whatever visibility it had.
            override fun onCancelled(error: DatabaseError?) {

            }
        })
    }

    /**
     * The history path is keyed by the user's uid; without a signed-in user, no query or listener
     * is created.
     */
    private fun getHistory() {
        if (FirebaseAuth.getInstance().currentUser != null) {
            // limitToLast(12) keeps the last 12 children in key order. Each child's key is a
            // listing key written by a result click, and "listings" is passed to the listener, the
            // same root that search queries.
            val historyQuery = FirebaseDatabase.getInstance().getReference("additional/users_data")
                    .child(FirebaseAuth.getInstance().currentUser?.uid)
                    .child("history_searches").limitToLast(12)

            mHistoryQuery = historyQuery
            mHistoryListener = historyQuery.addChildEventListener(BoundNestedKeyChildListener(
                    view!!.findViewById<RecyclerView>(R.id.searchHistoryRecyclerView),
                    "listings"))
        }
    }

    // --- search results adapter ---
    inner class SearchResultsAdapter : FirebaseAdapter() {

        /**
         * Rows are inflated with the fragment's activity as context and are not attached to the
         * parent, which RecyclerView requires.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return SearchResultViewHolder(LayoutInflater.from(activity)
                    .inflate(R.layout.view_search_result, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is SearchFragment.SearchResultsAdapter.SearchResultViewHolder) {
                // snapshots comes from FirebaseAdapter, and the !! assumes an entry exists at
                // every bound position.
                holder.bindSearchResult(snapshots[position]!!)
            }
        }

        inner class SearchResultViewHolder(itemView: View) :
                RecyclerView.ViewHolder(itemView) {

            fun bindSearchResult(snapshot: DataSnapshot) {
                // The snapshot is deserialized into a Listing. Its category is shown capitalized,
                // so "bikes" is displayed as "Bikes".
                val listing = snapshot.getValue(Listing::class.java)

                itemView.findViewById<TextView>(R.id.search_result_name).text = listing.title
                itemView.findViewById<TextView>(R.id.search_result_category).text =
                        listing.category.capitalize()

                // click listener
                itemView.onClick {
                    // record click event, for a signed-in user
                    FirebaseAuth.getInstance().currentUser?.let {
                        // The listing key is stored with the value true, so opening the same
                        // listing again overwrites that entry instead of adding a duplicate.
                        FirebaseDatabase.getInstance()
                                .getReference("additional/users_data/" + it.uid + "/history_searches")
                                .child(snapshot.key)
                                .setValue(true)
                    }

                    activity.launchFragment(ListingDetailFragment.newInstance(
                            snapshot.key), R.id.container)
                }
            }
        }
    }

    inner class HistoryAdapter : FirebaseAdapter() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return HistorySearchViewHolder(LayoutInflater.from(activity)
                    .inflate(R.layout.view_history_search_item, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is SearchFragment.HistoryAdapter.HistorySearchViewHolder) {
                holder.bindData(snapshots[position]!!)
            }
        }

        /**
         * Bound with listing snapshots, which are deserialized into Listing just as in the results
         * rows.
         */
        private inner class HistorySearchViewHolder(itemView: View) :
                RecyclerView.ViewHolder(itemView) {
            fun bindData(snapshot: DataSnapshot) {
                val listing = snapshot.getValue(Listing::class.java)

                // History items whose listing has no images get neither an image nor a click
                // handler, also when the row is recycled from another item.
                if (listing.images != null) {
                    // Only the first image is shown. Glide.with(this@SearchFragment) ties the load
                    // to the fragment's lifecycle.
                    Glide.with(this@SearchFragment).load(listing.images[0])
                            .into(itemView.findViewById<SquareImageView>(R.id.history_search_item_image))

                    itemView.onClick {
                        activity.launchFragment(ListingDetailFragment.newInstance(
                                snapshot.key), R.id.container)
                    }
                } else {
                    Glide.clear(itemView.findViewById<SquareImageView>(R.id.history_search_item_image))
                    itemView.setOnClickListener(null)
                }
            }
        }
    }
}
