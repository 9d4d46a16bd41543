/*
 * Shows the signed-in user's profile screen. When someone is signed in at view creation, it wires
 * a collapsible menu section, a two-tab pager of listings and wishlist, and three realtime
 * database listeners that fill in the name, the picture and the tab counts. The listeners and
 * their references are kept in fields so that onDestroyView can detach them, because their
 * callbacks write into this fragment's view. A shared-preferences flag drives the notification
 * dots, which are rechecked when the menu collapses and when notifications are opened.
 */
package com.FenbeTia.FenbeTia_android.fragments

import android.animation.Animator
import android.content.Context
import android.graphics.drawable.TransitionDrawable
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator

import com.FenbeTia.FenbeTia_android.MainActivity
import com.FenbeTia.FenbeTia_android.R
import com.FenbeTia.FenbeTia_android.extensionfunctions.launchFragment
import com.FenbeTia.FenbeTia_android.models.User
import com.bumptech.glide.Glide
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import kotlinx.android.synthetic.main.fragment_user.view.*
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.onClick

@Suppress("NAME_SHADOWING")
class UserFragment : Fragment() {

    /**
     * Set in onAttach from the host context and cleared in onDetach; nothing else shown here reads
     * it.
     */
    private var mListener: OnFragmentInteractionListener? = null
    /**
     * The menu state. The expand button flips it before the slide starts, and the animation
     * callbacks read it to decide visibility. It starts closed.
     */
    var mExpandedSectionShown = false
    // The live listeners on the user's data and their references, kept apart from the signed-in
    // user, who may be gone by then, and removed with the view, since their updates need it.
    private var mUserReference: DatabaseReference? = null
    private var mUserListener: ValueEventListener? = null
    private var mWishlistReference: DatabaseReference? = null
    private var mWishlistListener: ValueEventListener? = null
    private var mListingsReference: DatabaseReference? = null
    private var mListingsListener: ValueEventListener? = null


    /**
     * An empty interface that the host activity must implement, or onAttach throws.
     */
    interface OnFragmentInteractionListener {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.fragment_user, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no signed-in user nothing is wired. The menu stays inert, the pager gets no adapter
        // and no listener is added, so onDestroyView finds only null references. The pager adapter
        // also relies on this check, because it asserts a current user with !!.
        if (FirebaseAuth.getInstance().currentUser != null) {
            setupExpandedSection()
            setupViewPager()
            getUserData()
            getWishlistCount()
            getListingsCount()
            checkForNotifications()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The safe calls skip removal when the view was created without a user, since the
        // references were then never set.
        mUserReference?.removeEventListener(mUserListener)
        mWishlistReference?.removeEventListener(mWishlistListener)
        mListingsReference?.removeEventListener(mListingsListener)
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            // Thrown for any host that does not implement the interface; a null context also fails
            // here, through !!.
            throw RuntimeException(context!!.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    private fun setupViewPager(){
        // The child fragment manager makes the two list pages owned by this fragment rather than
        // by the activity.
        view.user_view_pager.adapter = UserListingsPagerAdapter(childFragmentManager)
        view.user_tab_layout.setupWithViewPager(view.user_view_pager)
    }

    private fun setupExpandedSection(){
        val arrows: TransitionDrawable = TransitionDrawable(arrayOf( resources.getDrawable(R.drawable.ic_sidemenu), resources.getDrawable(R.drawable.ic_chevron_up_black_48dp)))
        // The button starts on the menu icon, matching the closed state of mExpandedSectionShown.
        view.user_expand_button.setImageResource(R.drawable.ic_sidemenu)
        view.user_expand_button.onClick{
            // The flag is flipped first so that the icon, the translation target and both
            // animation callbacks all see the new state.
            mExpandedSectionShown = !mExpandedSectionShown
            if(mExpandedSectionShown){
                view.user_expand_button.setImageResource(R.drawable.ic_chevron_up_black_48dp)
                view.userExpandButtonNotificationCircle.visibility = View.GONE
            }else {
                view.user_expand_button.setImageResource(R.drawable.ic_sidemenu)
                // On collapse, the expand button's dot is restored from the stored flag rather
                // than simply shown again.
                checkForNotifications()
            }
            // Slide the collapsed section down by the height of the expanded section, or back up
            view.user_collapsed_section.animate()
                    .translationY(if(mExpandedSectionShown)view.user_expanded_section.height.toFloat() else 0f)
                    .setInterpolator(AccelerateDecelerateInterpolator())
                    .setDuration(200)
                    .setListener(object : Animator.AnimatorListener{
                        override fun onAnimationRepeat(animation: Animator) {}
                        // Hiding waits for the end of the slide so the section stays on screen
                        // while the collapsed part moves back over it. The callback reads the
                        // current flag, so a second tap during the slide changes the outcome.
                        override fun onAnimationEnd(animation: Animator) {
                            if (!mExpandedSectionShown){
                                view.user_expanded_section.visibility = View.GONE
                            }
                        }
                        override fun onAnimationCancel(animation: Animator) {}
                        // Showing happens at the start so the section is already visible while the
                        // collapsed part slides down to reveal it.
                        override fun onAnimationStart(animation: Animator) {
                            if (mExpandedSectionShown){
                                view.user_expanded_section.visibility = View.VISIBLE
                            }
                        }
                    })
        }

        view.user_social_following.onClick{
            // Each menu entry opens its screen through the activity's launchFragment extension.
            activity.launchFragment(SocialFollowingFragment())
        }

        view.user_settings.onClick {
            activity.launchFragment(SettingsFragment())
        }

        view.userProfileEditButton.onClick {
            activity.launchFragment(EditProfileFragment())
        }

        view.user_notifications.onClick {
            // The flag is cleared (with the tab bar's circle) before checkForNotifications runs, so
            // all dots disappear before the notifications screen opens.
            (activity as MainActivity).showUserNotificationCircle(false)
            checkForNotifications()
            activity.launchFragment(NotificationsFragment())
        }
    }

    private fun getUserData(){
        // The node is keyed by the signed-in uid, which onViewCreated checked. The reference is
        // stored so that onDestroyView can remove the listener.
        mUserReference = FirebaseDatabase.getInstance().getReference("users/${FirebaseAuth.getInstance().currentUser?.uid}")
        // addValueEventListener returns the listener it was given, so the field holds the same
        // object that is registered on the reference.
        mUserListener = mUserReference!!.addValueEventListener(
            object : ValueEventListener{
                override fun onCancelled(p0: DatabaseError?) {
                }

                override fun onDataChange(snapshot: DataSnapshot?) {
                    // Maps the snapshot onto User. A missing node gives null, and the let block is
                    // then skipped.
                    val user = snapshot!!.getValue(User::class.java)
                    try {
                        user?.let {
                            // For example, an empty or null image_url with gender "MALE" shows the
                            // male placeholder. Any other gender value, including null, shows the
                            // female one.
                            if (it.image_url.isNullOrEmpty()) {
                                view.user_profile_picture.imageResource =
                                    if (it.gender == "MALE") R.drawable.male_placeholder else R.drawable.female_placeholder
                            } else if (context != null) {
                                // Glide loads the picture only while the fragment still has a
                                // context; otherwise the current picture is left as it is.
                                Glide.with(context).load(it.image_url).into(view.user_profile_picture)
                            }
                            view.user_name_text_view.text = "Welcome,\n${it.full_name}"
                        }
                    } catch (ignored : NullPointerException){

                    }
                }
            })
    }

    private fun getWishlistCount(){
        // The wishlist size is the number of direct children of this node.
        mWishlistReference = FirebaseDatabase.getInstance().getReference("additional/users_data/${FirebaseAuth.getInstance().currentUser?.uid}/wishlist")
        mWishlistListener = mWishlistReference!!.addValueEventListener(
                object : ValueEventListener {
                    override fun onCancelled(error: DatabaseError?) {
                        Log.e(this::class.java.simpleName, "User listings count cancelled:0 ${error!!.message}", error.toException())
                    }

                    override fun onDataChange(snapshot: DataSnapshot?) {
                        try {
                            // Tab 1 is the wishlist page in the adapter's order. The count
                            // replaces the adapter's title, so three children give "Wishlist (3)".
                            view.user_tab_layout.getTabAt(1)?.text = "Wishlist (${snapshot?.childrenCount})"
                        } catch (exception: Exception){
                            Log.e(this::class.java.simpleName, "Temporary fix for Kotlin error", exception)

                        }
                    }
                });
    }

    private fun getListingsCount(){
        // The listing count is the number of direct children of this node.
        mListingsReference = FirebaseDatabase.getInstance().getReference("additional/users_data/${FirebaseAuth.getInstance().currentUser?.uid}/listings")
        mListingsListener = mListingsReference!!.addValueEventListener(
                object : ValueEventListener {
                    override fun onCancelled(error: DatabaseError?) {
                        Log.e(this::class.java.simpleName, "User listings count cancelled:0 ${error!!.message}", error.toException())
                    }

                    override fun onDataChange(snapshot: DataSnapshot?) {
                        try {
                            // Tab 0 is the listings page, so a node with no children shows
                            // "Listings (0)".
                            view.user_tab_layout.getTabAt(0)?.text = "Listings (${snapshot?.childrenCount})"
                        } catch (exception: Exception){
                            Log.e(this::class.java.simpleName, "Temporary fix for Kotlin error", exception)

                        }
                    }
                });
    }

    /**
     * Builds both pages once per adapter in a fixed order, with index 0 for listings and index 1
     * for the wishlist, both for the current uid. The titles use the same index, but the count
     * listeners overwrite the tab text once data arrives.
     */
    private inner class UserListingsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        private val fragments: Array<Fragment> = arrayOf(
                UserListingsFragment.newInstance(UserListingsFragment.TYPE_LISTINGS, FirebaseAuth.getInstance().currentUser!!.uid),
                UserListingsFragment.newInstance(UserListingsFragment.TYPE_WISHLIST, FirebaseAuth.getInstance().currentUser!!.uid))

        private val titles: Array<CharSequence> = arrayOf("Listings", "Wish List")

        /**
         * Valid positions are 0 and 1, matching getCount of 2; any other index would throw.
         */
        override fun getItem(position: Int): Fragment = fragments[position]
        override fun getCount(): Int = fragments.size
        override fun getPageTitle(position: Int): CharSequence = titles[position]
    }

    /**
     * Called from onViewCreated, on collapse and from the notifications row. A missing preference
     * reads as false and hides both dots. Setting both views together keeps the expand button's
     * dot and the notifications row's dot in step.
     */
    fun checkForNotifications(){
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity)
        val pendingNotifications = sharedPrefs.getBoolean("pendingUserNotification", false)
        view.userExpandButtonNotificationCircle.visibility = if(pendingNotifications) View.VISIBLE else View.GONE
        view.userNotificationsNotificationCircle.visibility = if(pendingNotifications) View.VISIBLE else View.GONE
    }
}
