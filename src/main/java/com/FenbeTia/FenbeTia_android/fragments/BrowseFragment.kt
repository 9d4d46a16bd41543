/*
 * Builds a browse screen from Firebase Realtime Database data: a top banner slider that advances
 * on a timer, one bottom advert, three horizontal lists of listings, and two rows of three image
 * tiles. onViewCreated runs the setup methods, and each one attaches a persistent value listener
 * to a path under "additional/". Sorting nodes hold only keys, so their callbacks look up each
 * full record under "listings/<key>" before updating the view. Each ref is stored beside its
 * listener so onDestroyView can detach both, and because callbacks may arrive after the view is
 * gone, view access uses safe calls or swallows NullPointerException.
 */
package com.FenbeTia.FenbeTia_android.fragments

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.PagerAdapter
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.FenbeTia.FenbeTia_android.R
import com.FenbeTia.FenbeTia_android.adapters.BrowseListingsAdapter
import com.FenbeTia.FenbeTia_android.adapters.FirebaseAdapter
import com.FenbeTia.FenbeTia_android.extensionfunctions.launchFragment
import com.FenbeTia.FenbeTia_android.models.Banner
import com.FenbeTia.FenbeTia_android.models.Listing
import com.FenbeTia.FenbeTia_android.views.NoSwipeViewPager
import com.FenbeTia.FenbeTia_android.views.SquareImageView
import com.bumptech.glide.Glide
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import java.util.Random
import java.util.Timer
import kotlin.concurrent.fixedRateTimer
import org.jetbrains.anko.onClick
import org.jetbrains.anko.onLayoutChange
import org.jetbrains.anko.onUiThread

/**
 * A simple [Fragment] subclass.
 *
 */
class BrowseFragment : Fragment() {

    /**
     * Holds the host activity from onAttach until onDetach and is null outside that span.
     */
    private var mListener: OnFragmentInteractionListener? = null
    /**
     * Each Query below is paired with the listener declared right after it; both are assigned by
     * the matching setup method during onViewCreated, and onDestroyView reads them to detach the
     * listener.
     */
    private lateinit var bannerRef: Query
    private lateinit var bannerRefListener: ValueEventListener
    private lateinit var recentRef: Query
    private lateinit var recentRefListener: ValueEventListener
    private lateinit var propertyRef: Query
    private lateinit var propertyRefListener: ValueEventListener
    private lateinit var vehiclesRef: Query
    private lateinit var vehiclesRefListener: ValueEventListener
    private lateinit var noteworthyRef: Query
    private lateinit var noteworthyRefListener: ValueEventListener
    private lateinit var newRef: Query
    private lateinit var newRefListener: ValueEventListener
    private lateinit var sliderRef: Query
    private lateinit var sliderRefListener: ValueEventListener
    // The slider's page timer and the tiles' per-listing listeners, replaced on each update.
    private var sliderTimer: Timer? = null
    /**
     * Each pair is a listing ref and the persistent listener that fills one tile; the list is
     * emptied on each update of its sorting ref, and the listeners are detached in onDestroyView.
     */
    private val noteworthyListingListeners = arrayListOf<Pair<Query, ValueEventListener>>()
    private val newListingListeners = arrayListOf<Pair<Query, ValueEventListener>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Inflates fragment_browse without attaching it to the container, since the framework adds the
     * returned view itself; a null inflater gives a null view.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater?.inflate(R.layout.fragment_browse, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setHasOptionsMenu(true)

        // Every setup call below finds views through view!!, so they can only run once
        // onCreateView has returned the layout, which holds by the time this callback runs.
        setupRecyclerViews()
        setupSlider()
        setupAdvert()
        getRecents()
        getPopularProperty()
        getPopularVehicles()
        getNoteworthy()
        getNewThisWeek()

        // The categories button replaces this screen in the activity's container view with a
        // CategoriesFragment through launchFragment.
        this.view!!.findViewById<TextView>(R.id.browseCategoriesButton).onClick {
            activity.launchFragment(CategoriesFragment(), R.id.container)
        }
    }


    /**
     * This removes the persistent listeners attached from onViewCreated, since their updates need
     * the view, and stops the slider's timer; a new view attaches and starts them again. Every
     * lateinit ref and listener must have been assigned there before this runs, or reading them
     * throws.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        sliderRef.removeEventListener(sliderRefListener)
        sliderTimer?.cancel()
        (noteworthyListingListeners + newListingListeners).forEach { it.first.removeEventListener(it.second) }
        bannerRef.removeEventListener(bannerRefListener)
        recentRef.removeEventListener(recentRefListener)
        propertyRef.removeEventListener(propertyRefListener)
        vehiclesRef.removeEventListener(vehiclesRefListener)
        noteworthyRef.removeEventListener(noteworthyRefListener)
        newRef.removeEventListener(newRefListener)
    }

    /**
     * Runs only because onViewCreated calls setHasOptionsMenu(true); with a null inflater the menu
     * gets no items.
     */
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.menu_browse, menu)
    }

    /**
     * The host must implement OnFragmentInteractionListener, or attaching fails with a
     * RuntimeException that names the context; a null context throws at the !! instead.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(context!!.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    /**
     * Clearing the reference stops the fragment from holding the activity once it is detached.
     */
    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    /**
     * Each of the three lists gets a horizontal LinearLayoutManager only here, while the get
     * methods replace the adapters several times later; the layout manager set here stays in
     * place.
     */
    private fun setupRecyclerViews() {

        view!!.findViewById<RecyclerView>(R.id.browseRecentRecyclerView).adapter = BrowseListingsAdapter(context)
        view!!.findViewById<RecyclerView>(R.id.browseRecentRecyclerView).layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

        view!!.findViewById<RecyclerView>(R.id.browseVehiclesRecyclerView).adapter = BrowseListingsAdapter(context)
        view!!.findViewById<RecyclerView>(R.id.browseVehiclesRecyclerView).layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

        view!!.findViewById<RecyclerView>(R.id.browsePropertyRecyclerView).adapter = BrowseListingsAdapter(context)
        view!!.findViewById<RecyclerView>(R.id.browsePropertyRecyclerView).layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

    }

    private fun setupSlider() {
        // Each child of top_banners is read as one Banner, and the listener stays attached, so
        // every change rebuilds the pager from the full set.
        sliderRef = FirebaseDatabase.getInstance().getReference("additional/ads/top_banners")
        // addValueEventListener hands back the listener it was given, so sliderRefListener holds
        // the same object onDestroyView removes.
        sliderRefListener = sliderRef.addValueEventListener(object : ValueEventListener {

            override fun onDataChange(snapshots: DataSnapshot?) {

                // A NullPointerException from snapshots!! or from view!! after the view is
                // destroyed skips this whole update and leaves any running timer as it was.
                try {

                    val banners = arrayListOf<Banner>()
                    snapshots!!.children.forEach {
                        val banner: Banner = it.getValue(Banner::class.java)
                        banners.add(banner)
                    }


                    // A new adapter is built from this update's banners, so removed banners drop
                    // out and new ones appear.
                    view!!.findViewById<NoSwipeViewPager>(R.id.browseBannerViewPager).adapter = SliderPagerAdapter(banners)


                    // The first advance comes after 4000 ms, then one every 4000 ms. The timer
                    // runs on its own thread, so page changes are posted back to the UI thread,
                    // where the view may be gone by then. It replaces the previous update's timer.
                    sliderTimer?.cancel()
                    // The arguments are an unnamed thread, not a daemon, the first delay and the
                    // period, both in milliseconds.
                    sliderTimer = fixedRateTimer(null, false, 4000L, 4000L) {
                        // An exception left uncaught in a timer task would end the timer's thread
                        // and stop every later advance, so it is logged here instead.
                        try {
                            activity.onUiThread {
                                // The safe call drops an advance that runs after onDestroyView,
                                // when the fragment has no view.
                                view?.findViewById<NoSwipeViewPager>(R.id.browseBannerViewPager)?.apply {
                                    // Moves one page forward and wraps to the start; with 3
                                    // banners the pages go 0, 1, 2, 0. With no banners,
                                    // currentItem < -1 is false, so it is set to 0.
                                    currentItem = if (currentItem < adapter.count - 1) currentItem + 1 else 0
                                }
                            }
                        } catch (e: Exception) {
                            Log.e(this@BrowseFragment.javaClass.simpleName, e.message, e)
                        }
                    }
                } catch (e: NullPointerException) { }
            }

            // A cancelled slider listener gets no more updates; a null error makes error!! throw
            // rather than log.
            override fun onCancelled(error: DatabaseError?) {
                Log.e(this@BrowseFragment.javaClass.simpleName, "Slider banner listener cancelled ${error!!.message}", error.toException())
            }
        })
    }

    /**
     * The bottom_banner node is read as a single Banner, not a list, and the listener is built
     * before the ref so the field is assigned before any callback can run.
     */
    private fun setupAdvert() {

        bannerRefListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot?) {
                // A new click handler is set on each update, replacing the previous one, so a tap
                // opens the URL of the latest banner.
                val banner = snapshot!!.getValue(Banner::class.java)

                try {

                    view!!.findViewById<ImageView>(R.id.browseAdvertImageView).onClick {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(banner.url)))
                    }
                    // Once the fragment has no context, the image load is skipped.
                    context?.let {
                        Glide.with(it).load(banner.image_url).into(view!!.findViewById<ImageView>(R.id.browseAdvertImageView))
                    }

                } catch (e: NullPointerException) { }
            }

            override fun onCancelled(error: DatabaseError?) {
                Log.e(this@BrowseFragment.javaClass.simpleName, "Advert banner listener cancelled ${error!!.message}", error.toException())
            }
        }

        bannerRef = FirebaseDatabase.getInstance().getReference("additional/ads/bottom_banner")
        bannerRef.addValueEventListener(bannerRefListener)
    }

    /**
     * Fills the recent list in two steps: the sorting node gives the keys, then each key's record
     * is fetched once from listings before the adapter is refreshed with them all.
     */
    private fun getRecents() {

        recentRefListener = object : ValueEventListener {
            override fun onDataChange(sortingSnapshot: DataSnapshot) {

                // A fresh adapter keeps the list empty until every lookup for this update has
                // returned; with no keys, no lookup runs and the list stays empty.
                view!!.findViewById<RecyclerView>(R.id.browseRecentRecyclerView).adapter = BrowseListingsAdapter(context)

                // The snapshot list and counter are new for each update and captured by that
                // update's lookups, so two overlapping updates keep separate counts.
                val listingSnapshots = arrayListOf<DataSnapshot?>()

                var counter = 0
                sortingSnapshot.children.forEach { child ->
                    val key = child.key
                    val listingRef = FirebaseDatabase.getInstance().getReference("listings/$key")
                    // A single-value listener detaches itself after one callback, so these lookups
                    // are not tracked for onDestroyView.
                    listingRef.addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(snapshot: DataSnapshot?) {
                            counter++
                            if (snapshot != null && snapshot.value != null) {
                                // Each record is inserted at the front, so the list is in reverse
                                // order of arrival; when lookups return in key order, the last key
                                // in the sorting node is shown first.
                                listingSnapshots.add(0, snapshot)
                            }
                            // The counter counts every callback, including ones for listings
                            // that no longer exist, and the adapter is refreshed only once, when
                            // the count reaches the number of keys in the sorting snapshot. With
                            // 12 keys, the refresh happens on the 12th callback.
                            if (counter == sortingSnapshot.childrenCount.toInt()) {
                                // The safe call skips the refresh when the lookups finish after
                                // the view is gone.
                                view?.findViewById<RecyclerView>(R.id.browseRecentRecyclerView)?.let {
                                    (it.adapter as FirebaseAdapter).refresh(listingSnapshots)
                                }
                            }
                        }

                        // A cancelled lookup never increments the counter, so the count can't
                        // reach the total and this update never refreshes the list.
                        override fun onCancelled(error: DatabaseError) {
                            Log.e(javaClass.simpleName, "Browse sorting child listener cancelled ${error.message}", error.toException())
                        }
                    })
                }
            }

            override fun onCancelled(error: DatabaseError) {
                Log.e(javaClass.simpleName, "Browse sorting listener cancelled ${error.message}", error.toException())
            }
        }

        // The list gets an empty adapter before the listener is attached, so it shows nothing
        // until the first update completes.
        view!!.findViewById<RecyclerView>(R.id.browseRecentRecyclerView).adapter = BrowseListingsAdapter(context)

        // limitToLast(12) keeps only the last 12 keys of the sorting node in its default key
        // order.
        recentRef = FirebaseDatabase.getInstance().getReference("additional/sorting/recent_listings").limitToLast(12)
        recentRef.addValueEventListener(recentRefListener)
    }

    /**
     * Follows the same key-then-record pattern as getRecents, for the popular property node and
     * list.
     */
    private fun getPopularProperty() {

        propertyRefListener = object : ValueEventListener {
            override fun onDataChange(sortingSnapshot: DataSnapshot) {

                view!!.findViewById<RecyclerView>(R.id.browsePropertyRecyclerView).adapter = BrowseListingsAdapter(context)

                val listingSnapshots = arrayListOf<DataSnapshot?>()

                var counter = 0
                sortingSnapshot.children.forEach { child ->
                    val key = child.key
                    val listingRef = FirebaseDatabase.getInstance().getReference("listings/$key")
                    listingRef.addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(snapshot: DataSnapshot?) {
                            counter++
                            if (snapshot != null && snapshot.value != null) {
                                listingSnapshots.add(0, snapshot)
                            }
                            // The refresh runs only when this update's callback count equals its
                            // key count, as in getRecents.
                            if (counter == sortingSnapshot.childrenCount.toInt()) {
                                view?.findViewById<RecyclerView>(R.id.browsePropertyRecyclerView)?.let {
                                    (it.adapter as FirebaseAdapter).refresh(listingSnapshots)
                                }
                            }
                        }

                        override fun onCancelled(error: DatabaseError) {
                            Log.e(javaClass.simpleName, "Browse sorting child listener cancelled ${error.message}", error.toException())
                        }
                    })
                }
            }

            override fun onCancelled(error: DatabaseError) {
                Log.e(javaClass.simpleName, "Browse sorting listener cancelled ${error.message}", error.toException())
            }
        }

        view!!.findViewById<RecyclerView>(R.id.browsePropertyRecyclerView).adapter = BrowseListingsAdapter(context)

        // Only the last 12 keys of the popular property node are fetched.
        propertyRef = FirebaseDatabase.getInstance().getReference("additional/sorting/popular_property_listings").limitToLast(12)
        propertyRef.addValueEventListener(propertyRefListener)
    }

    /**
     * Follows the same key-then-record pattern as getRecents, for the popular vehicle node and
     * list.
     */
    private fun getPopularVehicles() {

        vehiclesRefListener = object : ValueEventListener {
            override fun onDataChange(sortingSnapshot: DataSnapshot) {

                view!!.findViewById<RecyclerView>(R.id.browseVehiclesRecyclerView).adapter = BrowseListingsAdapter(context)

                val listingSnapshots = arrayListOf<DataSnapshot?>()

                var counter = 0
                sortingSnapshot.children.forEach { child ->
                    val key = child.key
                    val listingRef = FirebaseDatabase.getInstance().getReference("listings/$key")
                    listingRef.addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(snapshot: DataSnapshot?) {
                            counter++
                            if (snapshot != null && snapshot.value != null) {
                                listingSnapshots.add(0, snapshot)
                            }
                            // The refresh runs only when this update's callback count equals its
                            // key count, as in getRecents.
                            if (counter == sortingSnapshot.childrenCount.toInt()) {
                                view?.findViewById<RecyclerView>(R.id.browseVehiclesRecyclerView)?.let {
                                    (it.adapter as FirebaseAdapter).refresh(listingSnapshots)
                                }
                            }
                        }

                        override fun onCancelled(error: DatabaseError) {
                            Log.e(javaClass.simpleName, "Browse sorting child listener cancelled ${error.message}", error.toException())
                        }
                    })
                }
            }

            override fun onCancelled(error: DatabaseError) {
                Log.e(javaClass.simpleName, "Browse sorting listener cancelled ${error.message}", error.toException())
            }
        }

        view!!.findViewById<RecyclerView>(R.id.browseVehiclesRecyclerView).adapter = BrowseListingsAdapter(context)

        // Only the last 12 keys of the popular vehicle node are fetched.
        vehiclesRef = FirebaseDatabase.getInstance().getReference("additional/sorting/popular_vehicle_listings").limitToLast(12)
        vehiclesRef.addValueEventListener(vehiclesRefListener)
    }

    private fun getNoteworthy() {

        // Draw position 0, 1 or 2 in randomNums picks which of these three tiles a listing fills.
        val noteworthyImageViews = arrayOf<SquareImageView>(view!!.findViewById(R.id.browseNoteworthyListing1), view!!.findViewById(R.id.browseNoteworthyListing2), view!!.findViewById(R.id.browseNoteworthyListing3))

        // Whenever the first tile lays out, the row's height is set to that tile's bottom edge
        // within its parent; a tile laid out from 0 to 320 px gives a 320 px row.
        view!!.findViewById<SquareImageView>(R.id.browseNoteworthyListing1).onLayoutChange { view, i, i2, i3, i4, i5, i6, i7, i8 ->
            val params = this@BrowseFragment.view!!.findViewById<LinearLayout>(R.id.browseNoteworthyLayout).layoutParams
            params.height = view!!.bottom
            this@BrowseFragment.view!!.findViewById<LinearLayout>(R.id.browseNoteworthyLayout).layoutParams = params
        }

        noteworthyRefListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {

                // TODO: This doesn't include same num but nvm

                // The previous draws' listeners go, so only this draw fills the tiles.
                noteworthyListingListeners.forEach { it.first.removeEventListener(it.second) }
                noteworthyListingListeners.clear()
                val rand = Random()
                val randomNums = arrayListOf<Int>()
                // Each draw falls in 0 until childrenCount. For example, 5 children give a draw
                // between 0 and 4. With no children there is nothing to draw.
                if (!snapshot.hasChildren()) return
                // The three draws are independent and can repeat, so fewer than three distinct
                // listings may be chosen.
                randomNums.add(rand.nextInt(snapshot.childrenCount.toInt()))
                randomNums.add(rand.nextInt(snapshot.childrenCount.toInt()))
                randomNums.add(rand.nextInt(snapshot.childrenCount.toInt()))

                // A child is fetched when its position in the snapshot matches any draw; with
                // draws 2, 2 and 4, only positions 2 and 4 are fetched.
                snapshot.children.forEachIndexed { index, child ->
                    if (randomNums.contains(index)) {
                        val key = child.key
                        val listingRef = FirebaseDatabase.getInstance().getReference("listings/$key")
                        // The listener stays attached, so edits to the listing update its tile; it
                        // is recorded so the next draw or onDestroyView can remove it.
                        noteworthyListingListeners += listingRef to listingRef.addValueEventListener(object : ValueEventListener {
                            override fun onDataChange(snapshot: DataSnapshot) {
                                context?.let {
                                    val listing = snapshot.getValue(Listing::class.java)
                                    listing?.let {
                                        // indexOf returns the first draw equal to this position,
                                        // so with draws 2, 2 and 4, position 2 fills tile 0 and
                                        // position 4 fills tile 2, while tile 1 keeps whatever it
                                        // showed before.
                                        val imgView = noteworthyImageViews[randomNums.indexOf(index)]
                                        imgView.onClick {
                                            val listingKey = snapshot.key
                                            // The key comes from this callback's snapshot, so the
                                            // tile opens the listing it currently shows.
                                            activity.launchFragment(ListingDetailFragment.newInstance(listingKey), R.id.container)
                                        }
                                        listing.images?.let {
                                            // Only the listing's first image URL is loaded into
                                            // the tile.
                                            Glide.with(context).load(it[0]).into(imgView)
                                        }
                                    }
                                }
                            }

                            override fun onCancelled(error: DatabaseError) {
                                Log.e(javaClass.simpleName, "Nested listener cancelled ${error.message}", error.toException())
                            }

                        })
                    }
                }
            }

            // A cancelled noteworthy listener is not logged and sends no more draws.
            override fun onCancelled(error: DatabaseError?) {

            }

        }

        // No limit is applied, so every child of the noteworthy node is read on each update and is
        // eligible for a draw.
        noteworthyRef = FirebaseDatabase.getInstance().getReference("additional/sorting/noteworthy_listings")
        noteworthyRef.addValueEventListener(noteworthyRefListener)
    }

    private fun getNewThisWeek() {
        // Child position 0, 1 or 2 in the sorting snapshot picks the tile directly.
        val newImageView = arrayOf<SquareImageView>(view!!.findViewById(R.id.browseNewListing1), view!!.findViewById(R.id.browseNewListing2), view!!.findViewById(R.id.browseNewListing3))

        // The row's height follows the first tile's bottom edge, as for the noteworthy row.
        view!!.findViewById<SquareImageView>(R.id.browseNewListing1).onLayoutChange { view, i, i2, i3, i4, i5, i6, i7, i8 ->
            val params = this@BrowseFragment.view!!.findViewById<LinearLayout>(R.id.browseNewLayout).layoutParams
            params.height = view!!.bottom
            this@BrowseFragment.view!!.findViewById<LinearLayout>(R.id.browseNewLayout).layoutParams = params
        }

        newRefListener = object : ValueEventListener {

            override fun onDataChange(snapshot: DataSnapshot) {

                // The previous listings' listeners go, so only these listings fill the tiles.
                newListingListeners.forEach { it.first.removeEventListener(it.second) }
                newListingListeners.clear()
                // Because newRef is limited to three children, index stays within 0 to 2 and
                // matches the three tiles.
                snapshot.children.forEachIndexed { index, child ->

                    val key = child.key
                    val listingRef = FirebaseDatabase.getInstance().getReference("listings/$key")
                    // The listener stays attached for live updates to the tile and is recorded so
                    // the next update or onDestroyView removes it.
                    newListingListeners += listingRef to listingRef.addValueEventListener(object : ValueEventListener {
                        override fun onDataChange(snapshot: DataSnapshot) {
                            context?.let {
                                val listing = snapshot.getValue(Listing::class.java)
                                listing?.let {
                                    // The tile is chosen by the listing's position in the sorting
                                    // snapshot, not by the order in which lookups return.
                                    val imgView = newImageView[index]
                                    imgView.onClick {
                                        val listingKey = snapshot.key
                                        activity.launchFragment(ListingDetailFragment.newInstance(listingKey), R.id.container)
                                    }
                                    listing.images?.let {
                                        Glide.with(context).load(it[0]).into(imgView)
                                    }
                                }
                            }
                        }

                        override fun onCancelled(error: DatabaseError) {
                            Log.e(javaClass.simpleName, "Nested listener cancelled ${error.message}", error.toException())
                        }

                    })
                }
            }

            // A cancelled listener for new listings is not logged.
            override fun onCancelled(error: DatabaseError?) {

            }

        }

        // limitToLast(3) keeps the last three keys in key order, one for each tile.
        newRef = FirebaseDatabase.getInstance().getReference("additional/sorting/new_this_week_listings").limitToLast(3)
        newRef.addValueEventListener(newRefListener)
    }

    interface OnFragmentInteractionListener

    /**
     * As an inner class it uses the fragment's context and startActivity for the pages it builds.
     */
    inner class SliderPagerAdapter(val sliderItems: List<Banner>) : PagerAdapter() {

        override fun getCount(): Int {
            return sliderItems.size
        }

        /**
         * The object returned by instantiateItem is the page view itself, so a page matches only
         * itself.
         */
        override fun isViewFromObject(view: View?, obj: Any?): Boolean {
            return view == obj
        }

        /**
         * Inflates one page, wires a tap to open the banner's URL, loads its image and adds the
         * page to the pager before returning it as the page's key.
         */
        override fun instantiateItem(container: ViewGroup?, position: Int): Any? {
            val view = LayoutInflater.from(context).inflate(R.layout.view_slider_item, container, false)

            val banner = sliderItems[position]
            view.onClick {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(banner.url)))
            }
            Glide.with(context).load(banner.image_url).into(view.findViewById<ImageView>(R.id.sliderItemImageView))

            container?.addView(view)

            return view
        }

        /**
         * Removes the same view that instantiateItem added and returned for this position.
         */
        override fun destroyItem(container: ViewGroup?, position: Int, obj: Any?) {
            container?.removeView(obj as View)
        }

    }
}
