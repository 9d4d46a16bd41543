/*
 * Shows one marketplace listing, read from the Firebase Realtime Database by the id passed through
 * newInstance, and lets the viewer share it, make an offer, wishlist it, or call or message the
 * seller. onViewCreated wires the toolbar and buttons, prepares the two horizontal lists and calls
 * getData. getData first checks once that the listing exists and bumps its view counter. It then
 * keeps a live listener on the listing that fills the screen and attaches further listeners for
 * the seller profile, the wishlist state, the seller's other listings and listings in the same
 * category. showMainContent, showProgressWheel and showError switch between the loading, content
 * and error states. Only the live listing listener is kept in a field, so that onDestroyView can
 * detach it.
 */
package com.FenbeTia.FenbeTia_android.fragments

import android.animation.Animator
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.TransitionDrawable
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CollapsingToolbarLayout
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.support.v4.view.ViewCompat
import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.FenbeTia.FenbeTia_android.R
import com.FenbeTia.FenbeTia_android.adapters.BrowseListingsAdapter
import com.FenbeTia.FenbeTia_android.extensionfunctions.launchFragment
import com.FenbeTia.FenbeTia_android.extensionfunctions.remove
import com.FenbeTia.FenbeTia_android.listeners.BoundNestedKeyChildListener
import com.FenbeTia.FenbeTia_android.models.Listing
import com.FenbeTia.FenbeTia_android.models.Notification
import com.FenbeTia.FenbeTia_android.models.User
import com.FenbeTia.FenbeTia_android.views.SquareImageView
import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.MutableData
import com.google.firebase.database.Transaction
import com.google.firebase.database.ValueEventListener
import com.pnikosis.materialishprogress.ProgressWheel
import de.hdodenhof.circleimageview.CircleImageView
import java.util.Date
import org.jetbrains.anko.onClick
import org.ocpsoft.prettytime.PrettyTime

/**
 * Its only input is the listing id in its arguments, so instances should come from newInstance.
 */
class ListingDetailFragment : Fragment() {

    /**
     * Stays empty until onCreate reads the argument. It is used to build the listings/$listingId
     * path, the wishlist child key and the ids handed to MakeOfferFragment and ChatFragment.
     */
    private var listingId: String = ""

    private var sellerListings: List<Listing> = ArrayList()
    private var similarListings: List<Listing> = ArrayList()
    // The live listing listener, removed with the view, since its updates need the view.
    private var listingListener: ValueEventListener? = null

    /**
     * Runs before onCreateView, so listingId is set by the time getData builds its database paths.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments bundle, listingId keeps its empty default.
        arguments?.let {
            listingId = it.getString(ARG_LISTING_ID)
        }
    }

    /**
     * The safe call returns null when no inflater is given, and the fragment then has no view.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_listing_detail, container, false)
    }

    /**
     * Everything below reaches the layout through this.view!!, which is set once onCreateView has
     * returned the inflated layout.
     */
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //Set up the collasping toolbar
        this.view!!.findViewById<Toolbar>(R.id.toolbar).navigationIcon = resources.getDrawable(R.drawable.ic_arrow_left_white_24dp)
        this.view!!.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { remove() }
        // verticalOffset is 0 when the app bar is fully expanded and grows more negative as it
        // collapses. For example, with a 600 px toolbar layout and a 150 px minimum height, the
        // threshold is 300, so the offer button appears once the offset drops below -300, that is,
        // once less than 300 px of the header is still showing.
        this.view!!.findViewById<AppBarLayout>(R.id.appbar).addOnOffsetChangedListener { _, verticalOffset ->
            //Hide/show the "Make Offer" button when collapsed/expanded
            if ((this.view!!.findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbar).height + verticalOffset) <
                    ViewCompat.getMinimumHeight(this.view!!.findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbar)) * 2) {
                this.view!!.findViewById<TextView>(R.id.listingDetailMakeOfferButton).visibility = View.VISIBLE
            } else
                this.view!!.findViewById<TextView>(R.id.listingDetailMakeOfferButton).visibility = View.GONE
        }

        //Set the "Contact" click listener
        this.view!!.findViewById<TextView>(R.id.listingDetailContactTextButton).onClick {
            // Scrolls until the contact section's top edge, measured inside its parent, reaches
            // the top of the scroll view.
            this.view!!.findViewById<NestedScrollView>(R.id.listingDetailScrollView).smoothScrollTo(0, this.view!!.findViewById<LinearLayout>(R.id.listingDetailContactSection).top)
        }

        // The adapters are set before getData so the lists have an adapter before any data
        // arrives. getData's callbacks later replace both adapters with fresh ones.
        setupRecyclerViews()
        getData()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // removeEventListener matches by listener instance, so a new reference to the same path is
        // enough. The seller, wishlist, category and child listeners attached in getData are not
        // held here and are not detached.
        listingListener?.let { FirebaseDatabase.getInstance().getReference("listings/$listingId").removeEventListener(it) }
    }

    /**
     * Both lists scroll sideways and start with an empty BrowseListingsAdapter.
     */
    private fun setupRecyclerViews() {
        //Set up seller's listings
        view!!.findViewById<RecyclerView>(R.id.listingDetailsSellerRecyclerView).adapter =
                BrowseListingsAdapter(context)
        view!!.findViewById<RecyclerView>(R.id.listingDetailsSellerRecyclerView).layoutManager =
                LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

        //Set up similar listings
        view!!.findViewById<RecyclerView>(R.id.listingDetailsSimilarRecyclerView).adapter =
                BrowseListingsAdapter(context)
        view!!.findViewById<RecyclerView>(R.id.listingDetailsSimilarRecyclerView).layoutManager =
                LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    }

    /**
     * Starts in the loading state: content hidden, error text cleared, wheel shown. The callbacks
     * below end that state.
     */
    private fun getData() {
        // showMainContent(false) hides the content at once, without the fade used for showing it.
        showMainContent(false)
        showError(null)
        showProgressWheel(true)

        val listingReference = FirebaseDatabase.getInstance().getReference("listings/$listingId")
        // A one-time read, used only to learn whether the listing node has a value before the live
        // listener is attached.
        listingReference.addListenerForSingleValueEvent(object: ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot?) {
                //Check if the listing exists
                if (snapshot != null && snapshot.value != null) {
                    //Increment the view count
                    val listingCounterRef = FirebaseDatabase.getInstance().getReference("listings/$listingId/views")
                    // The counter goes through a transaction so that concurrent viewers don't
                    // overwrite each other's increments. Firebase may call doTransaction more than
                    // once, retrying it with the latest server value.
                    listingCounterRef.runTransaction(object: Transaction.Handler {
                        override fun doTransaction(currentData: MutableData?): Transaction.Result? {
                            // A missing counter, or a first pass that sees no cached value, is
                            // written as 1.
                            if (currentData?.value == null)
                                currentData?.value = 1
                            else {
                                // Reads the stored count as an Int and adds one, so 41 becomes 42.
                                var currentValue: Int = currentData!!.getValue(Int::class.java)
                                currentValue += 1

                                currentData?.value = currentValue
                            }

                            // Returning success asks Firebase to commit the changed data.
                            return Transaction.success(currentData)
                        }

                        // The outcome is ignored, so a failed increment doesn't change what the
                        // screen shows.
                        override fun onComplete(error: DatabaseError?, committed: Boolean, snapshot: DataSnapshot?) {
                            //Do nothing
                        }

                    })

                    //Listen for the listing data, unless the user left before the check returned
                    if (view != null) listingListener = listingReference.addValueEventListener(object: ValueEventListener {
                        // Runs on the first load and again on every later change to the listing,
                        // for example when the view-count write lands. Each run repeats all of the
                        // setup below, including attaching the nested listeners.
                        override fun onDataChange(snapshot: DataSnapshot?) {
                            try {
                                // Maps the snapshot onto Listing. A null snapshot or a failed
                                // mapping throws and ends in the catch below, which shows the
                                // error text.
                                val listing: Listing = snapshot!!.getValue(Listing::class.java)

                                // Skips the UI work when the fragment is no longer attached to its
                                // activity.
                                if (isAdded) {
                                    //Set up the wishlist button
                                    setupWishlist(listing)

                                    //Set the data...
                                    if (listing.images != null)
                                        // Only the first image is loaded. When images is null the
                                        // image view is left as it was.
                                        Glide.with(this@ListingDetailFragment).load(listing.images[0]).centerCrop().into(view!!.findViewById<SquareImageView>(R.id.listingDetailImageView))
                                    view!!.findViewById<TextView>(R.id.listingDetailTitle).setText(listing.title.capitalize())
                                    view!!.findViewById<TextView>(R.id.listingDetailPrice).setText(listing.price)
                                    view!!.findViewById<TextView>(R.id.listingDetailDescription).text = listing.description

                                    //Format the date
                                    val dateAndViews = view!!.findViewById<TextView>(R.id.listingDetailDateAndViews)
                                    val prettyTime = PrettyTime()
                                    // created_at is stored in seconds and Date expects
                                    // milliseconds, hence the factor of 1,000. The line reads as
                                    // the relative time, a dash, then the view count followed by
                                    // "views".
                                    dateAndViews.text = prettyTime.format(Date(listing.created_at * 1_000)) + " - " + listing.views + " views"

                                    //Set up the "View Seller" click action, unless the seller is the current user
                                    view!!.findViewById<CircleImageView>(R.id.listingDetailSellerImage).onClick {
                                        // Tapping one's own photo does nothing. For any other
                                        // seller it opens that seller's profile.
                                        if (listing.author_id != FirebaseAuth.getInstance().currentUser!!.uid)
                                            activity.launchFragment(ThirdPartyUserFragment.newInstance(listing.author_id))
                                    }

                                    //Set up the "Share Listing" click action
                                    view!!.findViewById<TextView>(R.id.listingDetailShareTextButton).onClick {
                                        // Subject and title both carry the listing title. The text
                                        // extra carries a fixed link.
                                        val sharingIntent = Intent(Intent.ACTION_SEND)
                                        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, listing.title + " on FenbeTia")
                                        sharingIntent.putExtra(Intent.EXTRA_TITLE, listing.title + " on FenbeTia")
                                        sharingIntent.putExtra(Intent.EXTRA_TEXT, "http://marketplace.example")
                                        // A listing without images is shared as text alone.
                                        listing.images?.let { sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(it[0])) }
                                        // The MIME type follows the same images check as the
                                        // stream extra above, so an image type is declared only
                                        // when an image URI was added.
                                        sharingIntent.type = if (listing.images != null) "image/*" else "text/plain"

                                        startActivity(Intent.createChooser(sharingIntent, "Share Listing"))
                                    }

                                    //Set up the "Make Offer" button, if the user is someone else
                                    if (!listing.author_id.equals(FirebaseAuth.getInstance().currentUser?.uid)) {

                                        //Update the collapsing toolbar offer button listener
                                        view!!.findViewById<TextView>(R.id.listingDetailMakeOfferButton).onClick {
                                            // Opens the offer screen for this fragment's listing
                                            // id, not for a field of the loaded Listing.
                                            activity.launchFragment(MakeOfferFragment.newInstance(listingId))
                                        }
                                    } else {
                                        //Update the "Make Offer" textview
                                        view!!.findViewById<TextView>(R.id.listingDetailMakeOfferButton).setTextColor(resources.getColor(R.color.colorPrimary))

                                        //Hide the wishlist, "Make Offer", contact, call and message buttons
                                        view!!.findViewById<FloatingActionButton>(R.id.listingDetailWishlistButton).visibility = View.GONE
                                        // When the viewer is the seller, every action aimed at the
                                        // seller is hidden.
                                        view!!.findViewById<TextView>(R.id.listingDetailMakeOfferButton).visibility = View.GONE
                                        view!!.findViewById<TextView>(R.id.listingDetailContactTextButton).visibility = View.GONE
                                        view!!.findViewById<FloatingActionButton>(R.id.listingDetailCallButton).visibility = View.GONE
                                        view!!.findViewById<FloatingActionButton>(R.id.listingDetailMessageButton).visibility = View.GONE

                                        //Change the header's title to "You are the seller"
                                        view!!.findViewById<TextView>(R.id.listingDetailContactHeader).text = "You are the seller"
                                    }

                                    //Display the seller info
                                    val userRef = FirebaseDatabase.getInstance().getReference("users").child(listing.author_id)
                                    // A live listener on the seller's user node, so a change to
                                    // the profile redraws the name, photo and buttons. It is not
                                    // stored in a field, so onDestroyView leaves it attached. The
                                    // isAdded check and the NullPointerException catch cover calls
                                    // that arrive after the view is gone.
                                    userRef.addValueEventListener(object: ValueEventListener {
                                        override fun onDataChange(snapshot: DataSnapshot?) {
                                            val user = snapshot?.getValue(User::class.java)

                                            if (user != null) {
                                                try {
                                                    if (isAdded) {
                                                        Glide.with(context).load(user.image_url).centerCrop().into(view!!.findViewById<CircleImageView>(R.id.listingDetailSellerImage))
                                                        view!!.findViewById<TextView>(R.id.listingDetailSellerName).text = user.full_name

                                                        //Update the "Call" FAB
                                                        view!!.findViewById<FloatingActionButton>(R.id.listingDetailCallButton).onClick {
                                                            // ACTION_DIAL opens the dialer with the number
                                                            // filled in, without placing the call.
                                                            val callIntent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + user.mobile_number))
                                                            startActivity(callIntent)
                                                        }

                                                        //Update the "Message" FAB
                                                        if (snapshot?.key == FirebaseAuth.getInstance().currentUser?.uid) {
                                                            //The current user is the seller...
                                                            view!!.findViewById<FloatingActionButton>(R.id.listingDetailMessageButton).backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.colorTextLightGrey))
                                                            // The empty handler replaces any earlier one, so the
                                                            // seller's own message button does nothing.
                                                            view!!.findViewById<FloatingActionButton>(R.id.listingDetailMessageButton).onClick { }
                                                        } else {
                                                            //The current user is someone else
                                                            view!!.findViewById<FloatingActionButton>(R.id.listingDetailMessageButton).backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.green))
                                                            view!!.findViewById<FloatingActionButton>(R.id.listingDetailMessageButton).onClick {
                                                                val userId = FirebaseAuth.getInstance().currentUser!!.uid
                                                                // The chat is keyed by this listing and the current
                                                                // user's uid.
                                                                activity.launchFragment(ChatFragment.newInstance(listingId, userId))
                                                            }
                                                        }
                                                    }
                                                //The fragment is invisible...
                                                } catch (e: NullPointerException) {
                                                    //Do nothing...
                                                }
                                            }
                                        }

                                        override fun onCancelled(p0: DatabaseError?) {
                                            //Do nothing
                                        }
                                    })

                                    //Set up the overview adapter
                                    view!!.findViewById<RecyclerView>(R.id.listingDetailOverviewRecyclerView).adapter = ListingOverviewAdapter()
                                    // A new adapter is made on each listing update and is filled
                                    // only in the branch below.
                                    view!!.findViewById<RecyclerView>(R.id.listingDetailOverviewRecyclerView).layoutManager = LinearLayoutManager(context)
                                    // The overview header, list and divider are shown together
                                    // only when the listing has overview items. Otherwise all
                                    // three are hidden.
                                    if (listing.overview_items != null) {
                                        view!!.findViewById<RecyclerView>(R.id.listingDetailOverviewRecyclerView).visibility = View.VISIBLE
                                        view!!.findViewById<TextView>(R.id.listingDetailOverviewHeader).visibility = View.VISIBLE
                                        view!!.findViewById<View>(R.id.listingDetailOverviewDivider).visibility = View.VISIBLE

                                        //Add the items to the adapter
                                        (view!!.findViewById<RecyclerView>(R.id.listingDetailOverviewRecyclerView).adapter as ListingOverviewAdapter).setItems(listing.overview_items)
                                    } else {
                                        view!!.findViewById<RecyclerView>(R.id.listingDetailOverviewRecyclerView).visibility = View.GONE
                                        view!!.findViewById<TextView>(R.id.listingDetailOverviewHeader).visibility = View.GONE
                                        view!!.findViewById<View>(R.id.listingDetailOverviewDivider).visibility = View.GONE
                                    }

                                    //Set up the seller's listings
                                    view!!.findViewById<RecyclerView>(R.id.listingDetailsSellerRecyclerView).adapter =
                                            BrowseListingsAdapter(context)
                                    // The seller's listing index lives under
                                    // additional/users_data. The child listener is given the
                                    // seller list and the key "listings" to fill a fresh adapter.
                                    val sameSellerRef = FirebaseDatabase.getInstance().getReference("additional/users_data/${listing.author_id}/listings")
                                    sameSellerRef.addChildEventListener(BoundNestedKeyChildListener(view!!.findViewById(R.id.listingDetailsSellerRecyclerView), "listings"))

                                    //Set up the recyclerview to use the similar listings
                                    //Query firebase for the category by its title
                                    val categoriesRef = FirebaseDatabase.getInstance().getReference("additional/categories")
                                            .orderByChild("title").equalTo(listing.category.capitalize()).limitToFirst(1)
                                    // Matches a category by the capitalized listing category:
                                    // "electronics" matches the title "Electronics".
                                    // limitToFirst(1) caps the matches at one, so onChildAdded
                                    // runs at most once per attachment. Only onChildAdded acts.
                                    categoriesRef.addChildEventListener(object: ChildEventListener {
                                        override fun onCancelled(error: DatabaseError?) {
                                            //Do nothing...
                                        }

                                        override fun onChildMoved(snapshot: DataSnapshot?, previousChildName: String?) {
                                            //Do nothing
                                        }

                                        override fun onChildChanged(snapshot: DataSnapshot?, previousChildName: String?) {
                                            //Do nothing...
                                        }

                                        override fun onChildRemoved(snapshot: DataSnapshot?) {
                                            //Do nothing...
                                        }

                                        override fun onChildAdded(categorySnapshot: DataSnapshot?, previousChildName: String?) {
                                            // With a sub-category, the match is narrowed to that
                                            // sub-category's listings under the matched category.
                                            // Without one, the category's "all" list is used.
                                            if (!listing.sub_category.isNullOrEmpty()) {
                                                //Query for the subcategories
                                                val subcategoryRef = FirebaseDatabase.getInstance().getReference("additional/categories/${categorySnapshot!!.key}/sub_categories")
                                                        .orderByChild("title").equalTo(listing.sub_category.capitalize()).limitToFirst(1)
                                                subcategoryRef.addChildEventListener(object: ChildEventListener {
                                                    override fun onCancelled(error: DatabaseError?) {}

                                                    override fun onChildMoved(snapshot: DataSnapshot?, previousChildName: String?) {}

                                                    override fun onChildChanged(snapshot: DataSnapshot?, previousChildName: String?) {}

                                                    override fun onChildRemoved(snapshot: DataSnapshot?) {}

                                                    override fun onChildAdded(subcategorySnapshot: DataSnapshot?, previousChildName: String?) {
                                                        //Show the similar listings header
                                                        try {
                                                            // The header becomes visible only once a
                                                            // sub-category matches. With no match it keeps
                                                            // whatever visibility the layout gave it.
                                                            view!!.findViewById<TextView>(R.id.listingDetailsSimilarHeader).visibility = View.VISIBLE
                                                            view!!.findViewById<RecyclerView>(R.id.listingDetailsSimilarRecyclerView).adapter = BrowseListingsAdapter(context)
                                                            val categoryListingsRef = FirebaseDatabase.getInstance()
                                                                    .getReference("additional/category_listings/${categorySnapshot.key}/sub_categories/${subcategorySnapshot!!.key}")
                                                            categoryListingsRef.addChildEventListener(BoundNestedKeyChildListener(view!!.findViewById(R.id.listingDetailsSimilarRecyclerView), "listings"))
                                                        } catch (e: NullPointerException) {
                                                            //Fragment is invisible...
                                                        }
                                                    }
                                                })
                                            } else {
                                                //Show the similar listings header
                                                try {
                                                    // Same as the sub-category branch, but fed from the
                                                    // category-wide "all" path.
                                                    view!!.findViewById<TextView>(R.id.listingDetailsSimilarHeader).visibility = View.VISIBLE
                                                    view!!.findViewById<RecyclerView>(R.id.listingDetailsSimilarRecyclerView).adapter = BrowseListingsAdapter(context)
                                                    val categoryListingsRef = FirebaseDatabase.getInstance().getReference("additional/category_listings/${categorySnapshot!!.key}/all")
                                                    categoryListingsRef.addChildEventListener(BoundNestedKeyChildListener(view!!.findViewById(R.id.listingDetailsSimilarRecyclerView), "listings"))
                                                } catch (e: NullPointerException) {
                                                    //The fragment is invisible...
                                                }
                                            }
                                        }
                                    })
                                }

                                // These run even when the fragment is not added. They call view!!,
                                // which the listener's removal in onDestroyView keeps set.
                                showMainContent(true)
                                showProgressWheel(false)
                                showError(null)
                            } catch (e: Exception) {
                                // Any exception in the setup, a failed mapping included, leaves
                                // the content hidden and shows the exception message as the error
                                // text.
                                showMainContent(false)
                                showProgressWheel(false)
                                showError("Failed to load listing: ${e.message}")
                            }
                        }

                        // On cancellation, for example a denied read, the screen keeps its last
                        // state.
                        override fun onCancelled(error: DatabaseError?) {
                            //Do nothing
                        }
                    })
                } else if (view != null) {
                    // Reached when the listing node holds no value, while the screen is still
                    // shown. The dialog is built with the fragment's context before remove() is
                    // called.
                    MaterialDialog.Builder(context).title("Listing").content("This listing has been removed by it's owner.")
                            .positiveText("Continue").positiveColorRes(R.color.green).build().show()
                    remove()
                }
            }

            // If the existence check is cancelled, the loading state set at the start of getData
            // stays on screen.
            override fun onCancelled(error: DatabaseError?) {
                //Do nothing...
            }
        })
    }

    /**
     * Lists the listing's overview entries. Each entry is a map whose first key is shown as the
     * title and whose value for that key is shown beside it.
     */
    inner class ListingOverviewAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Starts empty, so the list shows no rows until setItems is called.
         */
        var overviewItems: ArrayList<HashMap<String, String>> = ArrayList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? {
            return ListingOverviewItemViewHolder(LayoutInflater.from(this@ListingDetailFragment.context).inflate(R.layout.view_listing_overview_item, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is ListingOverviewItemViewHolder) {
                // This adapter only creates ListingOverviewItemViewHolder, so the type check
                // passes for its own holders.
                val item = overviewItems[position]

                holder.bindData(item)
            }
        }

        override fun getItemCount(): Int {
            return overviewItems.size
        }

        /**
         * Stores the given list itself rather than a copy, then redraws every row.
         */
        fun setItems(items: ArrayList<HashMap<String, String>>) {
            this.overviewItems = items

            this.notifyDataSetChanged()
        }

        inner class ListingOverviewItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bindData(overviewItemMap: HashMap<String, String>) {
                // Only one entry per map is shown. For a map with several keys, which one comes
                // first depends on HashMap order, and an empty map makes first() throw. Example:
                // {"condition": "new"} shows "Condition" and "new".
                val key = overviewItemMap.keys.first()
                itemView.findViewById<TextView>(R.id.overviewItemTitle).text = key.capitalize()
                itemView.findViewById<TextView>(R.id.overviewItemValue).text = overviewItemMap.get(key)
            }
        }
    }

    /**
     * Showing animates alpha to 1 and sets VISIBLE when the animation ends. Hiding sets GONE at
     * once. Alpha is never lowered here, so the fade is only seen if the view's alpha was below 1
     * already.
     */
    internal fun showMainContent(show: Boolean) {
        //Swap out the layouts
        if (view!!.findViewById<CoordinatorLayout>(R.id.main_content) != null && show) {
            view!!.findViewById<CoordinatorLayout>(R.id.main_content).animate().alpha(1.0f)
                    .setListener(object: Animator.AnimatorListener{
                        override fun onAnimationEnd(animation: Animator?) {
                            // This listener is attached only on the show path, so show is true
                            // here and the result is always VISIBLE.
                            view!!.findViewById<CoordinatorLayout>(R.id.main_content).visibility = if (show) View.VISIBLE else View.GONE
                        }

                        override fun onAnimationRepeat(animation: Animator?) {
                            //Do nothing...
                        }

                        override fun onAnimationCancel(animation: Animator?) {
                            //Do nothing...
                        }

                        override fun onAnimationStart(animation: Animator?) {
                            //Do nothing...
                        }

                    })
        } else if (view!!.findViewById<CoordinatorLayout>(R.id.main_content) != null) {
            view!!.findViewById<CoordinatorLayout>(R.id.main_content).visibility = View.GONE
        }
    }

    /**
     * The null check guards against a layout without the wheel, not against a missing fragment
     * view, which view!! would reject first.
     */
    internal fun showProgressWheel(show: Boolean) {
        //Swap out the layouts
        if (view!!.findViewById<ProgressWheel>(R.id.listingDetailProgressWheel) != null)
            view!!.findViewById<ProgressWheel>(R.id.listingDetailProgressWheel).visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * A null message hides the helper text. Any other string shows it as the text.
     */
    internal fun showError(error: String?) {
        //Swap out the layouts
        if (view!!.findViewById<TextView>(R.id.listingDetailHelperTextView) != null && error == null) {
            view!!.findViewById<TextView>(R.id.listingDetailHelperTextView).visibility = View.GONE
        } else if (view!!.findViewById<TextView>(R.id.listingDetailHelperTextView) != null) {
            view!!.findViewById<TextView>(R.id.listingDetailHelperTextView).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.listingDetailHelperTextView).text = error
        }
    }

    /**
     * Builds a two-layer heart icon, inactive first and active second. A live wishlist listener
     * then swaps the click handler each time the wishlist entry for this listing appears or
     * disappears.
     */
    internal fun setupWishlist(listing: Listing) {
        //Setup the FAB drawable
        val fabDrawable = TransitionDrawable(arrayOf(resources.getDrawable(R.drawable.ic_heartnotactive), resources.getDrawable(R.drawable.ic_heartactive)))
        view!!.findViewById<FloatingActionButton>(R.id.listingDetailWishlistButton).setImageDrawable(fabDrawable)

        //Check if the listing is already wishlisted
        val userWishlistRef = FirebaseDatabase.getInstance().getReference("additional/users_data/${FirebaseAuth.getInstance().currentUser?.uid}/wishlist")
                .child(listingId)
        // Fires once on attach and again after each click's write or removal, so the button's
        // action always follows the stored state.
        userWishlistRef.addValueEventListener(object: ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                //If not wishlisted... we'll add it on click
                if (snapshot.value == null) {
                    try {
                        if (view!!.findViewById<FloatingActionButton>(R.id.listingDetailWishlistButton) != null) {
                            view!!.findViewById<FloatingActionButton>(R.id.listingDetailWishlistButton).onClick {
                                //Add the notification
                                val notificationRef = FirebaseDatabase.getInstance().getReference("additional/users_data/${listing.author_id}/notifications").push()
                                // The notification records the current uid, this listing id, the
                                // type "wishlist" and the time in seconds, the same unit as
                                // created_at.
                                notificationRef.setValue(Notification(FirebaseAuth.getInstance().currentUser?.uid, listingId, "wishlist", Date().time / 1_000, false))

                                //Update the wishlist entry
                                userWishlistRef.child("notification").setValue(notificationRef.key)

                                //Start the transition
                                fabDrawable.startTransition(150)
                            }
                        }
                    } catch (e: NullPointerException) {
                        //Do nothing...
                    }
                } else { //If wishlisted... we'll remove it on click
                    try {
                        //Start the transition
                        fabDrawable.startTransition(0)

                        //Change the OnClickListener
                        view!!.findViewById<FloatingActionButton>(R.id.listingDetailWishlistButton).onClick {
                            //Remove notification
                            val notificationId = snapshot.child("notification").value.toString()
                            val userNotificationRef = FirebaseDatabase.getInstance().getReference("additional/users_data/${listing.author_id}/notifications/$notificationId")
                            userNotificationRef.removeValue()

                            // Removing the entry fires the listener again with no value, which
                            // puts the add handler back.
                            userWishlistRef.removeValue()

                            //Reverse the transition
                            fabDrawable.reverseTransition(150)
                        }
                    } catch (e: NullPointerException) {
                        //Do nothing...
                    }
                }
            }

            override fun onCancelled(error: DatabaseError?) {
                //Do nothing
            }

        })
    }

    companion object {
        /**
         * The key under which newInstance stores the id and onCreate reads it back.
         */
        private val ARG_LISTING_ID = "argListingId"

        /**
         * Puts the id into the arguments bundle, where onCreate reads it back into listingId.
         */
        fun newInstance(listingId: String): ListingDetailFragment {
            val fragment = ListingDetailFragment()

            val args = Bundle()
            args.putString(ARG_LISTING_ID, listingId)
            fragment.arguments = args

            return fragment
        }
    }
}
