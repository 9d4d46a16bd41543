/*
 * Shows one user's listings or wishlist as a list of cards fed live from Firebase Realtime
 * Database. newInstance packs the type and user id into arguments, onCreate reads them back, and
 * onViewCreated installs the adapter and swipe handling before attaching a child listener and a
 * value listener to that user's node. The same reference and listeners are kept in fields so
 * onDestroyView can detach them. Swiping is enabled only when the signed-in user is the user being
 * shown: on a wishlist row it deletes the entry and its notification, and on a listings row it
 * offers edit or delete.
 */
package com.FenbeTia.FenbeTia_android.fragments

import android.graphics.Canvas
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.FenbeTia.FenbeTia_android.R
import com.FenbeTia.FenbeTia_android.adapters.FirebaseAdapter
import com.FenbeTia.FenbeTia_android.extensionfunctions.launchFragment
import com.FenbeTia.FenbeTia_android.listeners.BoundNestedKeyChildListener
import com.FenbeTia.FenbeTia_android.models.Listing
import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.util.Date
import kotlinx.android.synthetic.main.fragment_user_listing.view.*
import kotlinx.android.synthetic.main.view_user_listing.view.*
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.onClick
import org.ocpsoft.prettytime.PrettyTime

class UserListingsFragment : Fragment() {

    /**
     * Either TYPE_LISTINGS or TYPE_WISHLIST; every check here compares against TYPE_LISTINGS, so
     * any other value behaves as the wishlist.
     */
    var type: Int = 0
    /**
     * Owner of the data node being read; comparing it with the signed-in uid decides both swipe
     * support and where detail screens open.
     */
    var userId: String = ""
    // The live listeners on the listings or wishlist node and its reference, removed with the
    // view, since they fill its list.
    private var listReference: DatabaseReference? = null
    private var listChildListener: ChildEventListener? = null
    private var listValueListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Relies on the bundle built by newInstance; a fragment created without it has null
        // arguments and fails here.
        type = arguments.getInt(ARG_TYPE)
        userId = arguments.getString(ARG_USER_ID)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View?
            = inflater?.inflate(R.layout.fragment_user_listing, container, false)

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The swipe callback looks the adapter up only when a swipe happens, so it still works
        // after getListings or getWishlist replaces this adapter.
        setupRecyclerView()

        if (type == TYPE_LISTINGS) getListings() else getWishlist()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Both fields stay null if neither loader ran, and the safe calls then do nothing;
        // removing the listeners stops callbacks from touching a destroyed view.
        listReference?.removeEventListener(listChildListener)
        listReference?.removeEventListener(listValueListener)
    }

    private fun setupRecyclerView() {

        view.userListingsRecyclerView.adapter = UserListingsAdapter()
        view.userListingsRecyclerView.layoutManager = LinearLayoutManager(context)
        view.userListingsRecyclerView.isNestedScrollingEnabled = true

        // Requires a signed-in user; with none, the non-null assertion throws.
        val currentUser = FirebaseAuth.getInstance().currentUser!!
        if (currentUser.uid == userId) {
            val touchHelper = object : ItemTouchHelper.Callback() {
                // Only list rows may swipe, and only to the left; any other holder gets zero
                // flags, so it can be neither dragged nor swiped.
                override fun getMovementFlags(
                        recyclerView: RecyclerView?,
                        viewHolder: RecyclerView.ViewHolder?): Int {
                    return if (viewHolder is UserListingsAdapter.UserListingViewHolder)
                        ItemTouchHelper.Callback.makeMovementFlags(0, ItemTouchHelper.LEFT)
                    else
                        ItemTouchHelper.Callback.makeMovementFlags(0, 0)
                }

                override fun onSwiped(viewHolder: RecyclerView.ViewHolder?, direction: Int) {
                    // The position indexes the adapter's snapshot list, which matches the rows as
                    // long as nothing changed since the swipe began.
                    val position = viewHolder!!.adapterPosition

                    val snapshot = (view.userListingsRecyclerView.adapter as FirebaseAdapter).snapshots[position]
                    val listing = snapshot?.getValue<Listing>(Listing::class.java)

                    if (type == TYPE_WISHLIST) {
                        // Drop the wishlist entry together with the author's notification about it
                        val wishlistRef = FirebaseDatabase.getInstance().getReference("additional/users_data/$userId/wishlist").child(snapshot?.key)
                        // Reads the entry once to learn its stored notification key, then deletes
                        // the notification before the entry, so the key is still known when it is
                        // needed.
                        wishlistRef.addListenerForSingleValueEvent(object : ValueEventListener {
                            override fun onDataChange(snapshot: DataSnapshot) {
                                // The author id comes from the swiped row's listing and the
                                // notification key from the entry; for example, author "a" with
                                // notification "n1" removes
                                // additional/users_data/a/notifications/n1.
                                FirebaseDatabase.getInstance().getReference("additional/users_data/${listing?.author_id}/notifications/${snapshot.child("notification").getValue()}").removeValue()
                                wishlistRef.removeValue()
                            }

                            // On cancellation nothing is removed and the row stays.
                            override fun onCancelled(p0: DatabaseError?) {
                            }

                        })
                    } else {
                        (view.userListingsRecyclerView.adapter as FirebaseAdapter).notifyItemChanged(position)
                        // The notifyItemChanged call just before this puts the swiped row back,
                        // because this branch deletes nothing until the user chooses. Choice 0
                        // opens the editor for the listing key; any other choice deletes
                        // listings/<key>.
                        MaterialDialog.Builder(this@UserListingsFragment.context)
                                .title("Manage Listing")
                                .items("Edit Listing", "Delete Listing")
                                .itemsCallback { dialog, itemView, which, text ->
                                    if (which == 0) {
                                        activity.launchFragment(EditListingFragment.newInstance(snapshot!!.key))
                                    } else {
                                        // Deletes only the listing node itself; this call changes
                                        // no other path.
                                        FirebaseDatabase.getInstance().getReference("listings/" + snapshot?.key).removeValue()
                                    }
                                }.build().show()
                    }
                }

                // Never reached in practice, because getMovementFlags grants no drag directions.
                override fun onMove(recyclerView: RecyclerView?, viewHolder: RecyclerView.ViewHolder?, target: RecyclerView.ViewHolder?): Boolean {
                    return true
                }

                override fun clearView(recyclerView: RecyclerView?, viewHolder: RecyclerView.ViewHolder?) {
                    // All three drawing hooks act on swipeableView alone, so only the card's
                    // foreground slides while the coloured action label behind it stays put. The
                    // casts hold because this adapter creates no other holder type.
                    ItemTouchHelper.Callback.getDefaultUIUtil().clearView((viewHolder as UserListingsAdapter.UserListingViewHolder).swipeableView)
                }

                override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                }

                override fun onChildDraw(c: Canvas?, recyclerView: RecyclerView?, viewHolder: RecyclerView.ViewHolder?, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                    ItemTouchHelper.Callback.getDefaultUIUtil().onDraw(c, recyclerView,
                            (viewHolder as UserListingsAdapter.UserListingViewHolder).swipeableView, dX, dY, actionState, isCurrentlyActive)
                }

                override fun onChildDrawOver(c: Canvas?, recyclerView: RecyclerView?, viewHolder: RecyclerView.ViewHolder?, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                    ItemTouchHelper.Callback.getDefaultUIUtil().onDrawOver(c, recyclerView, (viewHolder as UserListingsAdapter.UserListingViewHolder).swipeableView, dX, dY, actionState, isCurrentlyActive)
                }
            }

            ItemTouchHelper(touchHelper).attachToRecyclerView(view.userListingsRecyclerView)
        }
    }

    /**
     * Installs a fresh adapter for the listener to fill, and records the reference and both
     * listeners so onDestroyView can detach them.
     */
    private fun getWishlist() {
        view.userListingsRecyclerView.adapter = UserListingsAdapter()
        val wishlistRef = FirebaseDatabase.getInstance().getReference("additional/users_data/$userId/wishlist")
        listReference = wishlistRef
        listChildListener = wishlistRef.addChildEventListener(BoundNestedKeyChildListener(view.userListingsRecyclerView, "listings"))
        listValueListener = wishlistRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot?) {
                try {
                    view.userListingsHelperText.text = "No listings in your wishlist"
                    // The empty-state text shows only when the node has no children: 0 entries
                    // gives VISIBLE, 3 entries gives GONE.
                    view.userListingsHelperText.visibility = if (snapshot!!.children.count() > 0) View.GONE else View.VISIBLE
                }
                catch (exception : Exception){
                    // Any exception while updating the helper text is logged and swallowed instead
                    // of being rethrown.
                    Log.e(javaClass.simpleName, "Temporary fix for Kotlin error", exception)
                }
            }

            override fun onCancelled(error: DatabaseError?) {
                // Assumes the error argument is non-null.
                Log.e(javaClass.simpleName, "User listings count cancelled:0 " + error!!.message, error.toException())
            }

        })

    }

    /**
     * Same wiring as getWishlist, but on the user's listings node and with a different empty-state
     * message.
     */
    private fun getListings() {
        view.userListingsRecyclerView.adapter = UserListingsAdapter()
        val listingsRef = FirebaseDatabase.getInstance().getReference("additional/users_data/$userId/listings")
        listReference = listingsRef
        listChildListener = listingsRef.addChildEventListener(BoundNestedKeyChildListener(view.userListingsRecyclerView, "listings"))
        listValueListener = listingsRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot?) {
                try {
                    view.userListingsHelperText.text = "No listings"
                    view.userListingsHelperText.visibility = if (snapshot!!.children.count() > 0) View.GONE else View.VISIBLE
                }
                catch (exception : Exception){
                    Log.e(javaClass.simpleName, "Temporary fix for Kotlin error", exception)
                }
            }

            override fun onCancelled(error: DatabaseError?) {
                Log.e(javaClass.simpleName, "User listings count cancelled:0 " + error!!.message, error.toException())
            }

        })

    }

    /**
     * Rows come from FirebaseAdapter.snapshots, which the child listener keeps filled; each row is
     * decoded into a Listing when it is bound.
     */
    inner class UserListingsAdapter : FirebaseAdapter() {

        inner class UserListingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            fun bindData(snapshot: DataSnapshot) {
                // Requires a non-null listing that has at least one image, since the first image
                // is loaded without a check.
                val listing = snapshot.getValue<Listing>(Listing::class.java)
                Glide.with(this@UserListingsFragment).load(listing.images.get(0)).into(itemView.userListingImage)
                itemView.userListingCategory.text = listing.category
                itemView.userListingDescription.text = listing.description
                itemView.userListingPrice.text = listing.price
                // created_at is treated as seconds and scaled to milliseconds; for example, 1,000
                // becomes Date(1,000,000). PrettyTime then renders it relative to now.
                itemView.userListingDate.text = PrettyTime().format(Date(listing.created_at * 1000))

                itemView.onClick {
                    //Check if these listings belong to the current user
                    if (FirebaseAuth.getInstance().currentUser!!.uid == userId) {
                        // The owner's own listings open into R.id.container; anyone else's open
                        // through launchFragment's default target.
                        activity.launchFragment(ListingDetailFragment.newInstance(snapshot.key), R.id.container)
                    } else {
                        activity.launchFragment(ListingDetailFragment.newInstance(snapshot.key))
                    }
                }

                // The background and label sit under the sliding foreground and reveal the swipe
                // action: grey with "Manage" for listings, red with "Remove" for the wishlist.
                itemView.userListingLayout.backgroundResource = if (type == TYPE_LISTINGS) R.color.grey else R.color.red
                itemView.userListingSwipeActionText.text = if (type == TYPE_LISTINGS) "Manage\nListing" else "Remove\nListing"

            }

            /**
             * The part of the card that the touch helper translates and then resets.
             */
            val swipeableView: View
                get() = itemView.userListingRemovable
        }

        /**
         * Only one row type exists, so every holder is a UserListingViewHolder.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(activity).inflate(R.layout.view_user_listing, parent, false)
            return UserListingViewHolder(view)
        }

        /**
         * Asserts that the snapshot at this position is non-null.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as UserListingViewHolder).bindData(snapshots[position]!!)
        }

    }

    companion object {
        private val ARG_TYPE = "type"
        private val ARG_USER_ID = "userId"

        /**
         * Values that choose between the listings view and the wishlist view, passed to
         * newInstance.
         */
        val TYPE_LISTINGS = 10
        val TYPE_WISHLIST = 20

        /**
         * The way to create this fragment, since onCreate reads both arguments back without null
         * checks.
         */
        fun newInstance(type: Int, userId: String): UserListingsFragment {
            val fragment = UserListingsFragment()
            val args = Bundle()
            args.putInt(ARG_TYPE, type)
            args.putString(ARG_USER_ID, userId)
            fragment.arguments = args
            return fragment
        }
    }
}
