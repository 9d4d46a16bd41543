package com.FenbeTia.FenbeTia_android.fragments

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.FenbeTia.FenbeTia_android.R
import com.FenbeTia.FenbeTia_android.adapters.FirebaseAdapter
import com.FenbeTia.FenbeTia_android.extensionfunctions.launchFragment
import com.FenbeTia.FenbeTia_android.extensionfunctions.remove
import com.FenbeTia.FenbeTia_android.listeners.BoundChildListener
import com.FenbeTia.FenbeTia_android.models.Listing
import com.FenbeTia.FenbeTia_android.models.Notification
import com.FenbeTia.FenbeTia_android.models.User
import com.bumptech.glide.Glide
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import java.util.Date

import kotlinx.android.synthetic.main.fragment_notifications.*
import kotlinx.android.synthetic.main.view_notification_item.view.*

import org.jetbrains.anko.onClick
import org.jetbrains.anko.textColor
import org.ocpsoft.prettytime.PrettyTime

class NotificationsFragment : Fragment() {

    private var mListener: OnFragmentInteractionListener? = null
    // The live listeners on the notifications node and its reference, removed with the view,
    // since they fill its list.
    private var notificationsRef: DatabaseReference? = null
    private var notificationsChildListener: ChildEventListener? = null
    private var notificationsValueListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * If the inflater is null, no view is returned.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?) = inflater?.inflate(R.layout.fragment_notifications, container, false)

    /**
     * Called immediately after [.onCreateView]
     * has returned, but before any saved state has been restored in to the view.
     * This gives subclasses a chance to initialize themselves once
     * they know their view hierarchy has been completely created.  The fragment's
     * view hierarchy is not however attached to its parent at this point.
     * @param view The View returned by [.onCreateView].
     * *
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     * * from a previous saved state as given here.
     */
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The back button removes this fragment.
        backButton.onClick { this@NotificationsFragment.remove() }

        setupRecyclerView()
        // The adapter must already be set: the child listener casts recyclerView.adapter to
        // FirebaseAdapter when each child arrives.
        getData()
    }

    override fun onDestroyView() {
        // Rows drop their listing listeners as they are recycled.
        notificationsRecyclerView.adapter = null
        super.onDestroyView()
        notificationsRef?.removeEventListener(notificationsChildListener)
        notificationsRef?.removeEventListener(notificationsValueListener)
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            // The host context must implement OnFragmentInteractionListener. A null context fails
            // on the !! before the message is built.
            throw RuntimeException(context!!.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    private fun setupRecyclerView() {
        notificationsRecyclerView.adapter = NotificationsAdapter()
        notificationsRecyclerView.layoutManager = LinearLayoutManager(context)
    }

    private fun getData() {
        val notificationsRef = FirebaseDatabase.getInstance().getReference("additional/users_data/${FirebaseAuth.getInstance().currentUser?.uid}/notifications")
        this.notificationsRef = notificationsRef
        notificationsChildListener = notificationsRef.addChildEventListener(object: BoundChildListener(notificationsRecyclerView) {
            override fun onChildAdded(snapshot: DataSnapshot?, p1: String?) {
                val notification = snapshot?.getValue(Notification::class.java)

                // A notification is skipped only when both listing_id and author_id are empty. A
                // snapshot that reads as null has both null, so it is skipped too.
                if (notification?.listing_id.isNullOrEmpty() && notification?.author_id.isNullOrEmpty()) {
                    return
                }

                val adapter = recyclerView.adapter as FirebaseAdapter
                adapter.add(snapshot)
            }
        })

        // This second listener watches the whole notifications node, so the helper text follows
        // every add or remove. It runs apart from the child listener that fills the list.
        notificationsValueListener = notificationsRef.addValueEventListener(object: ValueEventListener {
            override fun onCancelled(error: DatabaseError?) {
                Log.e(javaClass.simpleName, "Notification count cancelled:0 ${error!!.message}", error.toException())
            }

            override fun onDataChange(snapshot: DataSnapshot?) {
                try {
                    // An empty or missing node shows "No notifications"; any child hides the text.
                    if (snapshot!!.value == null || snapshot.childrenCount <= 0) {
                        notificationsHelperText.text = "No notifications"
                        notificationsHelperText.visibility = View.VISIBLE
                    } else {
                        notificationsHelperText.visibility = View.GONE
                    }
                } catch (e: Exception) {
                    Log.e(javaClass.simpleName, "Temporary fix for Kotlin error", e)
                }
            }
        })
    }

    /**
     * This adapter binds each stored notification snapshot by position.
     */
    inner class NotificationsAdapter : FirebaseAdapter() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? {
            val view = LayoutInflater.from(context).inflate(R.layout.view_notification_item, parent, false)
            return NotificationViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is NotificationViewHolder) {
                // A null snapshot at this position throws.
                holder.bindView(snapshots[position]!!)
            }
        }

        override fun onViewRecycled(holder: RecyclerView.ViewHolder?) {
            if (holder is NotificationViewHolder) holder.removeListingListener()
        }

        /**
         * Each row loads its author, and possibly its listing, from the database every time it is
         * bound.
         */
        inner class NotificationViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
            // The live listener on the listing of the notification shown, removed when the row is
            // bound again or recycled, so it never rewrites the row of another notification.
            private var listingReference: DatabaseReference? = null
            private var listingListener: ValueEventListener? = null

            fun removeListingListener() {
                listingReference?.removeEventListener(listingListener)
            }

            fun bindView(notificationSnapshot: DataSnapshot) {
                removeListingListener()
                val notification = notificationSnapshot.getValue(Notification::class.java)

                // Get the author of the notification
                val authorRef = FirebaseDatabase.getInstance().getReference("users/${notification.author_id}")
                // The author is read once. The listing lookup and the date and seen-state styling
                // below all wait for this result.
                authorRef.addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onCancelled(p0: DatabaseError?) {
                    }

                    override fun onDataChange(userSnapshot: DataSnapshot?) {
                        // The screen may have been left while the author was read; its rows are
                        // then gone and the fragment has no activity.
                        if (!isAdded) return
                        val author = userSnapshot?.getValue(User::class.java)

                        val listingId = notification.listing_id // Could be null

                        // Without a listing, the message has no listing title, the image comes
                        // from the author, and the row gets no click handler.
                        if (listingId.isNullOrEmpty()) {
                            val message = when (notification.type) {
                                "follow" -> "${author?.full_name} is now following your profile."
                                "wishlist" -> "${author?.full_name} is now watching your listing."
                                else -> notification.content
                            }

                            view.notificationMessageTextView.text = message

                            if (!author?.image_url.isNullOrEmpty()) {
                                Glide.with(this@NotificationsFragment).load(author?.image_url).into(view.notificationImageView)
                            }
                        } else {
                            // Clicking opens the listing's details only for notifications that
                            // carry a listing_id.
                            view.onClick {
                                activity.launchFragment(ListingDetailFragment.newInstance(listingId))
                            }

                            val listingRef = FirebaseDatabase.getInstance().getReference("listings/${notification.listing_id}")
                            // This stays subscribed while the row shows this notification, so the
                            // message and image are rebuilt whenever the listing changes.
                            listingReference = listingRef
                            listingListener = listingRef.addValueEventListener(object: ValueEventListener {
                                override fun onCancelled(p0: DatabaseError?) {
                                }

                                override fun onDataChange(listingSnapshot: DataSnapshot?) {
                                    val listing = listingSnapshot?.getValue(Listing::class.java)

                                    val message = when (notification.type) {
                                        "follow" -> "${author?.full_name} is now following your profile."
                                        "wishlist" -> "${author?.full_name} is now watching your listing ${listing?.title}."
                                        else -> notification.content
                                    }

                                    view.notificationMessageTextView.text = message

                                    // The listing may have been deleted or have no images
                                    val image = listing?.images?.firstOrNull()
                                    // The image is loaded only when the first listing image is
                                    // present and non-empty. Otherwise the image view keeps
                                    // whatever it already shows.
                                    if (!image.isNullOrEmpty()) {
                                        Glide.with(context).load(image).into(view.notificationImageView)
                                    }
                                }
                            })
                        }

                        // Date takes milliseconds, so created_at is read as seconds since the
                        // epoch. For example, 90 becomes 90000 ms.
                        view.notificationDateTextView.text = PrettyTime().format(Date(notification.created_at * 1000))
                        // Seen notifications use light grey; unseen ones use the primary colour,
                        // with white for the read label.
                        view.notificationDateTextView.textColor = activity.resources.getColor(if (notification.isSeen) R.color.colorTextLightGrey else R.color.colorPrimary)
                        view.notificationReadTextView.textColor = activity.resources.getColor(if (notification.isSeen) R.color.colorTextLightGrey else R.color.white)
                        view.notificationReadStatusDrawable.setBackgroundResource(if (notification.isSeen) R.drawable.circle_light_grey else R.drawable.circle_primary)

                        // Mark a notification as seen
                        if (!notification.isSeen) {
                            val ref = notificationSnapshot.ref // <- the child in the database
                            ref?.child("seen")?.setValue(true)
                        }
                    }
                })
            }
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    interface OnFragmentInteractionListener
}
