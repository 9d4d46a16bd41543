/*
 * Shows the signed-in user's following or followers list from Firebase Realtime Database in a
 * two-column grid. newInstance stores the list kind in the arguments, onCreate reads it, and
 * onViewCreated installs the adapter before getData attaches the list listeners. A value listener
 * shows the helper text only while the list node is empty, and a BoundNestedKeyChildListener is
 * handed the RecyclerView and the key "users". Rows in the followers list also watch whether the
 * signed-in user follows each shown user and offer a follow button. onDestroyView detaches the
 * adapter and both list listeners.
 */
package com.FenbeTia.FenbeTia_android.fragments

import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.FenbeTia.FenbeTia_android.R
import com.FenbeTia.FenbeTia_android.adapters.FirebaseAdapter
import com.FenbeTia.FenbeTia_android.extensionfunctions.launchFragment
import com.FenbeTia.FenbeTia_android.listeners.BoundNestedKeyChildListener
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

import kotlinx.android.synthetic.main.fragment_social_following_list.view.*
import kotlinx.android.synthetic.main.view_social_following_item.view.*

import org.jetbrains.anko.onClick

class SocialFollowingFragmentList : Fragment() {
    /**
     * Chosen once in onCreate; it picks both the database path in getData and the button behaviour
     * in bindItem.
     */
    private var type = TYPE_FOLLOWING

    private val socialFollowers = mutableListOf<SocialFollower>()
    // The live listeners on the listed node and its reference, removed with the view, since they
    // fill its list.
    private var followingReference: DatabaseReference? = null
    private var followingValueListener: ValueEventListener? = null
    private var followingChildListener: ChildEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments the list falls back to following; getInt on a bundle without the key
        // gives 0, and every value other than TYPE_FOLLOWING is handled as the followers list.
        type = arguments?.getInt(ARG_TYPE) ?: TYPE_FOLLOWING
    }

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater?.inflate(R.layout.fragment_social_following_list, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter has to be set first, because getData passes the RecyclerView to the child
        // listener.
        setupRecyclerView()

        getData()
    }

    override fun onDestroyView() {
        // Rows drop their follow listeners as they are recycled.
        view.socialFollowingListRecyclerView.adapter = null
        super.onDestroyView()
        // These run after the adapter is dropped, so no further database events reach the list of
        // a destroyed view.
        followingReference?.removeEventListener(followingValueListener)
        followingReference?.removeEventListener(followingChildListener)
    }

    private fun setupRecyclerView() {
        view.socialFollowingListRecyclerView.adapter = SocialFollowingListAdapter()
        // The grid is two users wide.
        view.socialFollowingListRecyclerView.layoutManager = GridLayoutManager(activity, 2)
    }

    private fun getData() {
        // The `!!` on currentUser means the fragment throws if no one is signed in.
        val followingRef = if (type == TYPE_FOLLOWING) {
            FirebaseDatabase.getInstance().getReference("additional/users_data/${FirebaseAuth.getInstance().currentUser!!.uid}/social_following/following")
        } else {
            FirebaseDatabase.getInstance().getReference("additional/users_data/${FirebaseAuth.getInstance().currentUser!!.uid}/social_following/followers")
        }

        followingReference = followingRef
        followingValueListener = followingRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(followers: DataSnapshot?) {
                try {
                    // The helper text is shown only when the node has no children; with 3 children
                    // it is hidden.
                    view.socialFollowingListHelperTextView.visibility = if (followers!!.children.count() > 0) TextView.GONE else TextView.VISIBLE
                } catch (e: Exception) {
                    Log.e(javaClass.simpleName, "Temporary fix for Kotlin error", e)
                }
            }

            override fun onCancelled(databaseError: DatabaseError?) {
                // A cancellation is only logged, and the list keeps whatever it last showed.
                Log.e(javaClass.simpleName, "Social following count cancelled:0 ${databaseError!!.message}", databaseError.toException())
            }
        })

        // The listener is kept in a field so that onDestroyView can remove it.
        followingChildListener = followingRef.addChildEventListener(BoundNestedKeyChildListener(view.socialFollowingListRecyclerView, "users"))
    }

    inner class SocialFollowingListAdapter : FirebaseAdapter() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? {
            return SocialFollowingItemViewHolder(LayoutInflater.from(context).inflate(R.layout.view_social_following_item, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is SocialFollowingItemViewHolder) {
                // A snapshot is expected at every bound position; a null one throws here.
                holder.bindItem(snapshots[position]!!)
            }

        }

        override fun onViewRecycled(holder: RecyclerView.ViewHolder?) {
            // A row that scrolls off stops listening, so an offscreen row never receives follow
            // updates.
            if (holder is SocialFollowingItemViewHolder) holder.removeFollowListener()
        }

        inner class SocialFollowingItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            // The live listener on the signed-in user's entry among the shown user's followers,
            // removed when the row is bound again or recycled, so it never sets another user's
            // button.
            private var followReference: DatabaseReference? = null
            private var followListener: ValueEventListener? = null

            /**
             * Does nothing when the row has not attached a listener yet.
             */
            fun removeFollowListener() {
                followReference?.removeEventListener(followListener)
            }

            fun bindItem(followerSnap: DataSnapshot) {
                // This comes first so that a reused row cannot be changed by the listener for the
                // user it showed before.
                removeFollowListener()
                val follower = followerSnap.getValue(User::class.java)

                // The snapshot key is the shown user's id, and it is passed to the profile screen.
                itemView.onClick {
                    activity.launchFragment(ThirdPartyUserFragment.newInstance(followerSnap.key))
                }

                Glide.with(this@SocialFollowingFragmentList).load(follower.image_url).into(itemView.socialFollowingItemImageView)
                itemView.socialFollowingItemName.text = follower.full_name

                // In the following list every shown user is already followed. The green check is
                // therefore fixed, no listener is attached, and a click does nothing.
                if (type == TYPE_FOLLOWING) {
                    itemView.socialFollowingFollowingButton.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.green))
                    itemView.socialFollowingFollowingButton.setImageDrawable(resources.getDrawable(R.drawable.ic_check_white_18dp))
                    itemView.socialFollowingFollowingButton.onClick {

                    }
                } else {
                    // Watches additional/users_data/<shown
                    // user>/social_following/followers/<signed-in uid> to learn whether the
                    // signed-in user already follows this person.
                    val reference = FirebaseDatabase.getInstance().getReference("additional/users_data/${followerSnap.key}/social_following/followers")
                    val currentUserFollowerRef = reference.child(FirebaseAuth.getInstance().currentUser!!.uid)

                    followReference = currentUserFollowerRef
                    followListener = currentUserFollowerRef.addValueEventListener(object : ValueEventListener {
                        override fun onDataChange(snapshot: DataSnapshot) {
                            try {
                                // A null value means the signed-in user is not among this person's
                                // followers. The button turns white with a green-tinted plus.
                                if (snapshot.value == null) {
                                    val drawable = resources.getDrawable(R.drawable.ic_plus_white_18dp)

                                    drawable.setColorFilter(resources.getColor(R.color.green), PorterDuff.Mode.MULTIPLY)

                                    itemView.socialFollowingFollowingButton.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.white))
                                    itemView.socialFollowingFollowingButton.setImageDrawable(drawable)
                                    itemView.socialFollowingFollowingButton.onClick {
                                        // push() creates a new unique child under the shown user's
                                        // notifications, and its key is recorded below.
                                        val notificationRef = FirebaseDatabase.getInstance().getReference("additional/users_data/${followerSnap.key}/notifications").push()
                                        // The time is in whole seconds: 5,500 ms divides to 5.
                                        notificationRef.setValue(Notification(
                                                FirebaseAuth.getInstance().currentUser?.uid,
                                                "follow",
                                                Date().time / 1000,
                                                false))
                                        // This makes currentUserFollowerRef's value non-null, so the
                                        // value listener above also switches the button to the
                                        // green check.
                                        currentUserFollowerRef.child("notification").setValue(notificationRef.key)

                                        // The signed-in user's own following list also gets this
                                        // person, set to true. The three writes are separate
                                        // calls, so one can succeed while another fails.
                                        FirebaseDatabase.getInstance().getReference("additional/users_data/${FirebaseAuth.getInstance().currentUser!!.uid}/social_following/following")
                                                .child(followerSnap.key).setValue(true)

                                        // The button switches to the check at once, without
                                        // waiting for the listener to see the new value.
                                        itemView.socialFollowingFollowingButton.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.green))
                                        itemView.socialFollowingFollowingButton.setImageDrawable(resources.getDrawable(R.drawable.ic_check_white_18dp))
                                        itemView.socialFollowingFollowingButton.onClick {

                                        }
                                    }
                                } else {
                                    // Any non-null value counts as already following, so the
                                    // button shows the green check and a click does nothing.
                                    itemView.socialFollowingFollowingButton.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.green))
                                    itemView.socialFollowingFollowingButton.setImageDrawable(resources.getDrawable(R.drawable.ic_check_white_18dp))
                                    itemView.socialFollowingFollowingButton.onClick {

                                    }
                                }
                            } catch (ne: NullPointerException) {

                            }
                        }

                        // On cancellation the button keeps whatever state it last had.
                        override fun onCancelled(databaseError: DatabaseError) {

                        }
                    })
                }
            }
        }
    }

    companion object {
        /**
         * Only TYPE_FOLLOWING is compared anywhere, so any other value selects the followers
         * behaviour.
         */
        val TYPE_FOLLOWING = 10
        val TYPE_FOLLOWERS = 20
        val ARG_TYPE = "argType"

        /**
         * The list kind travels in the arguments bundle, where onCreate reads it back.
         */
        fun newInstance(type: Int): SocialFollowingFragmentList {
            val instance = SocialFollowingFragmentList()
            val args = Bundle()

            args.putInt(ARG_TYPE, type)

            instance.arguments = args
            return instance
        }
    }

    data class SocialFollower(val imageResource:Int, val following: Boolean)
}
