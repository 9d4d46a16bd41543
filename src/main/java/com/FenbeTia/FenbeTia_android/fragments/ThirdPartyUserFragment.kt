/*
 * Shows another user's profile: a picture and name kept live from users/<userId>, a pager of their
 * listings and wish list, and a follow button that toggles follow state in the database. The user
 * id arrives in the arguments Bundle written by newInstance and is read in onCreate, before
 * onViewCreated builds the pager and attaches the listeners. Both ValueEventListeners are stored
 * in fields so that onDestroyView can detach them. Follow state sits under additional/users_data:
 * the viewed user's followers/<currentUid> node holds the id of the follow notification, and the
 * current user's following/<userId> flag mirrors it.
 */
package com.FenbeTia.FenbeTia_android.fragments

import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.FenbeTia.FenbeTia_android.R
import com.FenbeTia.FenbeTia_android.extensionfunctions.remove
import com.FenbeTia.FenbeTia_android.models.Notification
import com.FenbeTia.FenbeTia_android.models.User
import com.FenbeTia.FenbeTia_android.views.WrapContentViewPager
import com.bumptech.glide.Glide
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import de.hdodenhof.circleimageview.CircleImageView
import org.jetbrains.anko.onClick
import java.util.Date

/**
 * A simple [Fragment] subclass.
 *
 */
class ThirdPartyUserFragment : Fragment() {

    /**
     * Empty until onCreate fills it from the arguments. The database paths and the pager pages all
     * read it, so none of them may be built before onCreate.
     */
    var userId = ""
    // The live listeners on the viewed user and on the signed-in user's entry among their
    // followers, removed with the view, since their updates need it.
    private var userListener: ValueEventListener? = null
    private var followReference: DatabaseReference? = null
    private var followListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments must already be set, as newInstance does; if they are not, the !! throws.
        userId = arguments!!.getString(ARG_USER_ID)
    }


    override fun onCreateView(
        inflater: LayoutInflater?, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater!!.inflate(R.layout.fragment_third_party_user, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.view!!.findViewById<ImageView>(R.id.thirdPartUserBackButton).onClick {
            this@ThirdPartyUserFragment.remove()
        }

        // The pager is built first, and by then userId is already loaded. The two listener setups
        // after it each store their listener for onDestroyView.
        setupViewPager()
        getUserData()
        setupFollow()

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removal only happens if a listener was stored, and it goes through a new reference to
        // the same users/$userId path.
        userListener?.let { FirebaseDatabase.getInstance().getReference("users/$userId").removeEventListener(it) }
        followReference?.removeEventListener(followListener)
    }

    private fun setupViewPager() {
        view!!.findViewById<WrapContentViewPager>(R.id.thirdPartyViewPager).adapter =
            UserListingsPagerAdapter(childFragmentManager)
        view!!.findViewById<TabLayout>(R.id.thirdPartyTabLayout)
            .setupWithViewPager(view!!.findViewById<WrapContentViewPager>(R.id.thirdPartyViewPager))
    }

    /**
     * Position 0 shows the user's listings and position 1 their wish list. Both are built once per
     * adapter with the same userId and are titled by index.
     */
    private inner class UserListingsPagerAdapter(fm: FragmentManager) :
        FragmentPagerAdapter(fm) {

        private val fragments = arrayOf<Fragment>(
            UserListingsFragment.newInstance(UserListingsFragment.TYPE_LISTINGS, userId),
            UserListingsFragment.newInstance(UserListingsFragment.TYPE_WISHLIST, userId)
        )

        private val titles = arrayOf<CharSequence>("Listings", "Wish List")

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int = fragments.size

        override fun getPageTitle(position: Int): CharSequence {
            return titles[position]
        }

    }

    private fun getUserData() {

        val userRef = FirebaseDatabase.getInstance().getReference("users/$userId")
        // addValueEventListener returns the listener it was given, and that listener is kept for
        // removal. It fires once with the current value and again on each change.
        userListener = userRef.addValueEventListener(object :ValueEventListener{
            override fun onDataChange(snapshot: DataSnapshot?) {
                val user = snapshot!!.getValue(User::class.java)
                // getValue yields null when nothing is stored at the path; the picture and name
                // then stay as inflated.
                if (user != null){
                    Glide.with(this@ThirdPartyUserFragment).load(user.image_url)
                        .into(view!!.findViewById<CircleImageView>(R.id.thirdPartyUserProfilePicture))
                    view!!.findViewById<TextView>(R.id.thirdPartyUserName).text = user.full_name
                }
            }

            // Errors are ignored, so the last data shown stays on screen.
            override fun onCancelled(p0: DatabaseError?) {}

        })


    }

    private fun setupFollow() {
        // Layer 0 is the outlined style and layer 1 the filled one. startTransition fades toward
        // layer 1 and reverseTransition fades back, so the filled look means following.
        val followDrawable = TransitionDrawable(arrayOf<Drawable>(
            resources.getDrawable(R.drawable.rounded_button_stroke_primary),
            resources.getDrawable(R.drawable.rounded_button_primary)
        ))
        view!!.findViewById<Button>(R.id.thirdPartyUserFollowButton).background = followDrawable

        val reference = FirebaseDatabase.getInstance()
            .getReference("additional/users_data/$userId/social_following/followers")
        // The current user's uid keys their entry among the viewed user's followers. With no
        // signed-in user, the !! throws.
        val otherUserFollowersRef = reference.child(FirebaseAuth.getInstance().currentUser!!.uid)
        followReference = otherUserFollowersRef
        // Each firing replaces the button's click handler, so the handler always matches the
        // latest snapshot: follow when the entry is absent, unfollow when it exists.
        followListener = otherUserFollowersRef.addValueEventListener(object :ValueEventListener{

            override fun onDataChange(snapshot: DataSnapshot) {
                // not following
                if (snapshot.value == null){

                    // The listener goes with the view, so the view is there when it fires; a
                    // NullPointerException would still be caught so nothing is updated.
                    try {
                        // A tap writes three nodes: a pushed notification, the follower entry
                        // holding that notification's key, and the current user's following flag.
                        // Writing the follower entry makes this listener fire again with a value,
                        // which switches the button to the unfollow handler below.
                        view!!.findViewById<Button>(R.id.thirdPartyUserFollowButton).onClick {

                            // create notification
                            val notificationRef = FirebaseDatabase.getInstance()
                                .getReference("additional/users_data/$userId/notifications").push()
                            // The timestamp is in seconds. For example, a Date().time of
                            // 1,500,000,000,123 ms divided by 1000 gives 1,500,000,000, because
                            // integer division drops the milliseconds.
                            notificationRef.setValue(
                                Notification(FirebaseAuth.getInstance().currentUser?.uid,
                                    "follow",Date().time/1000, false)
                            )
                            // write to user follow data
                            otherUserFollowersRef.child("notification").setValue(notificationRef.key)

                            //write user's following node
                            FirebaseDatabase.getInstance().getReference(
                                "additional/users_data/${FirebaseAuth.getInstance()
                                    .currentUser!!.uid}/social_following/" +
                                        "following")
                                .child(userId).setValue(true)

                            followDrawable.startTransition(150)
                            view!!.findViewById<Button>(R.id.thirdPartyUserFollowButton)
                                .text = "Following"
                            view!!.findViewById<Button>(R.id.thirdPartyUserFollowButton)
                                .setTextColor(resources.getColor(R.color.white))

                        }
                    } catch (e: NullPointerException) {
                        // view not available; nothing to update
                    }

                }else{ // is following
                    try {
                        // A zero duration jumps straight to the filled layer, with no visible
                        // fade, for a user already followed when the view opens.
                        followDrawable.startTransition(0)
                        view!!.findViewById<Button>(R.id.thirdPartyUserFollowButton)
                            .text = "Following"
                        view!!.findViewById<Button>(R.id.thirdPartyUserFollowButton)
                            .setTextColor(resources.getColor(R.color.white))
                        view!!.findViewById<Button>(R.id.thirdPartyUserFollowButton).onClick {
                            // delete notification and followers data
                            val notificationId = snapshot.child("notification").value.toString()
                            val notificationRef = FirebaseDatabase.getInstance()
                                .getReference("additional/users_data/$userId/notifications" +
                                        "/$notificationId")
                            notificationRef.removeValue()
                            // Removing the follower entry makes the listener fire again with a
                            // null value, which restores the follow handler above.
                            otherUserFollowersRef.removeValue()
                            FirebaseDatabase.getInstance().getReference(
                                "additional/users_data/${FirebaseAuth.getInstance()
                                    .currentUser!!.uid}/social_following/" +
                                        "following")
                                .child(userId).removeValue()
                            followDrawable.reverseTransition(150)
                            view!!.findViewById<Button>(R.id.thirdPartyUserFollowButton)
                                .text = "Follow"
                            view!!.findViewById<Button>(R.id.thirdPartyUserFollowButton)
                                .setTextColor(resources.getColor(R.color.colorPrimary))

                        }
                    } catch (e: NullPointerException) {
                        // view not available; nothing to update
                    }

                }
            }

            override fun onCancelled(p0: DatabaseError?) {

            }

        })
    }


    companion object {
        private val ARG_USER_ID = "userId"
        /**
         * This is the only code that sets ARG_USER_ID, which onCreate requires.
         */
        fun newInstance(userId: String): ThirdPartyUserFragment{
            val fragment = ThirdPartyUserFragment()
            val args = Bundle()
            args.putString(ARG_USER_ID, userId)
            fragment.arguments = args
            return fragment
        }

    }

}
