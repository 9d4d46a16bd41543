/*
 * Hosts the main screen of a listings app: a five-tab bar driving a non-swiping pager, plus
 * Firebase sign-in tracking and red notification dots. onCreate registers a local broadcast
 * receiver and an auth listener, shows either the welcome or the splash fragment, builds the pager
 * and tabs, then restores the dots from shared preferences. Incoming "notification" broadcasts and
 * tab selections both go through showMessageNotificationCircle and showUserNotificationCircle,
 * which write a preference flag and then re-read every flag into view visibility. Category
 * callbacks store the picked ids on the FenbeTia temp listing and pass an overview path to the
 * tagged AddListingDetailsFragment.
 */
package com.FenbeTia.FenbeTia_android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.design.widget.TabLayout
import android.support.v4.app.ActivityOptionsCompat
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.ImageView

import com.FenbeTia.FenbeTia_android.extensionfunctions.launchFragment
import com.FenbeTia.FenbeTia_android.fragments.AddListingDetailsFragment
import com.FenbeTia.FenbeTia_android.fragments.AddListingPictureFragment
import com.FenbeTia.FenbeTia_android.fragments.BrowseFragment
import com.FenbeTia.FenbeTia_android.fragments.CreateListingFragment
import com.FenbeTia.FenbeTia_android.fragments.MessagesFragment
import com.FenbeTia.FenbeTia_android.fragments.MessagesListFragment
import com.FenbeTia.FenbeTia_android.fragments.NotificationsFragment
import com.FenbeTia.FenbeTia_android.fragments.SearchFragment
import com.FenbeTia.FenbeTia_android.fragments.SocialFollowingFragment
import com.FenbeTia.FenbeTia_android.fragments.SplashScreenFragment
import com.FenbeTia.FenbeTia_android.fragments.UserFragment
import com.FenbeTia.FenbeTia_android.fragments.WelcomeScreenFragment
import com.FenbeTia.FenbeTia_android.interfaces.CategoriesInterface
import com.FenbeTia.FenbeTia_android.views.NoSwipeViewPager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

/**
 * Acts as the interaction listener for several fragments and as the CategoriesInterface receiver
 * for the add-listing category picker.
 */
class MainActivity : AppCompatActivity(),
    WelcomeScreenFragment.OnFragmentInteractionListener,
    SearchFragment.OnFragmentInteractionListener,
    BrowseFragment.OnFragmentInteractionListener,
    MessagesFragment.OnFragmentInteractionListener,
    MessagesListFragment.OnFragmentInteractionListener,
    UserFragment.OnFragmentInteractionListener,
    CreateListingFragment.OnFragmentInteractionListener,
    SocialFollowingFragment.OnFragmentInteractionListener,
    NotificationsFragment.OnFragmentInteractionListener,
CategoriesInterface
{

    // Tab index that opens the add-listing flow over the screen instead of switching the pager.
    val CREATE_LISTING_TAB_POSITION = 2
    // Icon order must match the pager order in MainPagerAdapter: home, search, camera, messages,
    // profile.
    val icons = arrayOf<Int>(
        R.drawable.ic_home,
        R.drawable.ic_search,
        R.drawable.ic_camera,
        R.drawable.ic_messages,
        R.drawable.ic_myprofile
    )

    //Same instance is registered and unregistered
    private val notificationBroadcastReceiver = NotificationBroadcastReceiver()

    // Kept so that onDestroy can remove it
    private var authStateListener: FirebaseAuth.AuthStateListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Registered before the rest of setup, so broadcasts sent while the screen builds still
        // update the dots; onDestroy unregisters this same instance.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationBroadcastReceiver, IntentFilter("notification"))

        try {
            val preferences = PreferenceManager.getDefaultSharedPreferences(this)

            // A null current user means signed out: the listener removes itself so it fires only
            // once, opens LoginActivity and closes this screen. A signed-in user gets the
            // all_users topic and has the device token stored.
            authStateListener = object : FirebaseAuth.AuthStateListener {
                override fun onAuthStateChanged(auth: FirebaseAuth) {
                    if (auth.currentUser == null) {
                        try {
                            auth.removeAuthStateListener(this)
                            var animationBundle =
                                ActivityOptionsCompat.makeCustomAnimation(
                                    this@MainActivity,
                                    android.R.anim.fade_in,
                                    android.R.anim.fade_out
                                ).toBundle()
                            // CLEAR_TOP together with NEW_TASK clears activities above an existing
                            // LoginActivity and lets the start work from a listener callback.
                            var loginIntent = Intent(this@MainActivity, LoginActivity::class.java)
                            loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(loginIntent, animationBundle)
                            finish()
                        } catch (e: IllegalArgumentException) {
                            // Fallback path with no animation bundle: the same removal, launch and
                            // finish.
                            auth.removeAuthStateListener(this)
                            var loginIntent = Intent(this@MainActivity, LoginActivity::class.java)
                            startActivity(loginIntent)
                            finish()
                        }
                    } else {
                        FirebaseMessaging.getInstance().subscribeToTopic("all_users")

                        //Stores the current messaging token for the signed in user
                        val reference = FirebaseDatabase.getInstance().getReference("users")
                        // Writes the token to users/<uid>/FIRToken, overwriting any earlier value
                        // for that user.
                        reference.child(FirebaseAuth.getInstance().currentUser?.uid).child("FIRToken").setValue(FirebaseInstanceId.getInstance().token)
                    }
                }
            }
            FirebaseAuth.getInstance().addAuthStateListener(authStateListener)

            // A missing key reads as false, so the welcome fragment is shown until something else
            // stores welcomeScreenShown as true.
            val welcomeScreenShown = preferences.getBoolean("welcomeScreenShown", false)
            if (!welcomeScreenShown) {
                supportFragmentManager.beginTransaction()
                    .add(
                        R.id.main_container,
                        WelcomeScreenFragment(),
                        WelcomeScreenFragment::class.java.simpleName
                    )
                    .commit()
            } else {
                // Zero passed as inAnimation, so the splash appears with no entry animation.
                launchFragment(SplashScreenFragment(), inAnimation = 0)
            }

            // The pager and tabs must exist before checkForNotifications, and both need
            // setContentView to have run first, since they look views up in activity_main.
            setupViewPager()
            checkForNotifications()

        }catch(exception: NullPointerException){
            Log.e(javaClass.simpleName, "Temporary fix for Kotlin error - NullPointerException", exception)
        }
    }

    companion object {
        /**
         * Extra key and its two values read by NotificationBroadcastReceiver on the "notification"
         * action.
         */
        val EXTRA_NOTIFICATION_TYPE = "EXTRA_NOTIFICATION_TYPE"
        val NOTIFICATION_TYPE_MESSAGE = "NOTIFICATION_TYPE_MESSAGE"
        val NOTIFICATION_TYPE_OTHER = "NOTIFICATION_TYPE_OTHER"
    }

    private inner class NotificationBroadcastReceiver : BroadcastReceiver(){
        override fun onReceive(context: Context?, intent: Intent?) {
            // Any other type value, including a missing extra, matches neither branch and is
            // ignored.
            var type = intent!!.getStringExtra(EXTRA_NOTIFICATION_TYPE)
            if(type == NOTIFICATION_TYPE_MESSAGE){
                // Page 3 is MessagesFragment; if the user is already on it, no message dot is
                // raised.
                if((findViewById(R.id.main_view_pager) as NoSwipeViewPager).currentItem != 3){
                    showMessageNotificationCircle(true)
                }
            }else if(type == NOTIFICATION_TYPE_OTHER){
                showUserNotificationCircle(true)
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the auth listener keeps a destroyed instance from starting LoginActivity or
        // writing tokens.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationBroadcastReceiver)
        // A destroyed activity (e.g. turned screen) must no longer act on sign-in or sign-out.
        authStateListener?.let { FirebaseAuth.getInstance().removeAuthStateListener(it) }
    }

    // Wraps the base context so Calligraphy can apply its font handling to this activity's
    // inflated views.
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }

    private fun setupViewPager(){
        var pager = findViewById(R.id.main_view_pager) as NoSwipeViewPager

        var fm = supportFragmentManager
        pager.adapter =
            MainPagerAdapter(
                fm
            )
        // With five pages, a limit of five keeps every page alive, so switching tabs never
        // recreates a fragment.
        pager.offscreenPageLimit = 5

        setupTabLayout()
    }

    // Builds all five fragments once when the adapter is created; getItem hands back those same
    // instances instead of new ones.
    private inner class MainPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm){

        private val fragments: Array<Fragment> = arrayOf(
            BrowseFragment(),
            SearchFragment(),
            CreateListingFragment(),
            MessagesFragment(),
            UserFragment()
        )

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }

    }

    private fun setupTabLayout(){
        // Icons at index 0 and CREATE_LISTING_TAB_POSITION start at full alpha 255, the rest
        // dimmed to 140; for example index 1 gives 140 and index 2 gives 255.
        for(i in 0 until icons.size){
            var icon = resources.getDrawable(icons[i])
            icon.setAlpha(if(i != CREATE_LISTING_TAB_POSITION && i != 0) 140 else 255)

            // Tabs are added in icon order, so tab positions line up with pager positions.
            var tab = (findViewById(R.id.main_tab_layout) as TabLayout).newTab()
            tab.setIcon(icon)
            (findViewById(R.id.main_tab_layout) as TabLayout).addTab(tab)
        }

        (findViewById(R.id.main_tab_layout) as TabLayout).setOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {

                // popBackStack is queued and run later by the FragmentManager, so
                // backStackEntryCount, read once when the loop starts, does not shrink during the
                // loop.
                var fragmentManager = supportFragmentManager

                //Removes all backstack fragments
                for(i in 0..fragmentManager.backStackEntryCount){
                    fragmentManager.popBackStack()
                }

                // The create tab slides AddListingPictureFragment into main_container and leaves
                // the pager on its current page.
                if(tab!!.position == CREATE_LISTING_TAB_POSITION){
                    launchFragment(AddListingPictureFragment(), R.id.main_container, R.anim.slide_up, R.anim.slide_down)
                }
                else{
                    // Brightens the chosen icon; onTabUnselected dims it back to 140.
                    tab.icon!!.setAlpha(255)
                    (findViewById(R.id.main_view_pager) as NoSwipeViewPager).setCurrentItem(tab.position, false)

                    // Opening the messages page clears its pending-message flag and hides that
                    // dot.
                    if(tab.position == 3){
                        showMessageNotificationCircle(false)
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                tab!!.icon!!.setAlpha(140)
            }

            // Reselecting a tab also unwinds the back stack and, for the create tab, opens the
            // add-listing flow again; the pager position is left as it is.
            override fun onTabReselected(tab: TabLayout.Tab?) {

                var fragmentManager = supportFragmentManager

                //Removes all backstack fragments
                for(i in 0..fragmentManager.backStackEntryCount){
                    fragmentManager.popBackStack()
                }

                if(tab!!.position == 3){
                    showMessageNotificationCircle(false)
                }

                if (tab.position == CREATE_LISTING_TAB_POSITION){
                    launchFragment(AddListingPictureFragment(), R.id.main_container, R.anim.slide_up, R.anim.slide_down)
                }
            }
        })

        (findViewById(R.id.main_tab_layout) as TabLayout).getTabAt(CREATE_LISTING_TAB_POSITION)!!.setCustomView(R.layout.tab_create_listing)
    }

    // Shows each dot only if its preference flag is true; a missing flag counts as false, which
    // hides the dot.
    fun checkForNotifications(){
        var preferences = PreferenceManager.getDefaultSharedPreferences(this)
        (findViewById(R.id.messagesNotificationCircle) as ImageView).visibility = if(preferences.getBoolean("pendingMessageNotification", false)) View.VISIBLE else View.GONE
        (findViewById(R.id.userNotificationCircle) as ImageView).visibility = if(preferences.getBoolean("pendingUserNotification", false)) View.VISIBLE else View.GONE
    }

    // apply writes to the in-memory preferences at once, so the following checkForNotifications
    // already reads the new value.
    fun showMessageNotificationCircle(show: Boolean){
        var preferencesEditor = PreferenceManager.getDefaultSharedPreferences(this).edit()
        preferencesEditor.putBoolean("pendingMessageNotification", show)
        preferencesEditor.apply()

        checkForNotifications()
    }

    // Same write-then-refresh pattern as showMessageNotificationCircle, for the profile dot.
    fun showUserNotificationCircle(show: Boolean){
        var preferencesEditor = PreferenceManager.getDefaultSharedPreferences(this).edit()
        preferencesEditor.putBoolean("pendingUserNotification", show)
        preferencesEditor.apply()

        checkForNotifications()
    }

    // Smooth scrolling by default; the tab listener itself switches pages with false.
    fun scrollPagerToPosition(position: Int, smoothScroll: Boolean = true){
        (findViewById(R.id.main_view_pager) as NoSwipeViewPager).setCurrentItem(position, smoothScroll)
    }

    // Starts a new copy of this activity with its original intent after finishing this one.
    fun restart(){
        finish()
        startActivity(intent)
    }

    override fun onCategorySelected(categoryId: Int, categoryName: String) {
        // The safe calls skip the map updates when there is no temp listing, but the id fields
        // below are still set.
        FenbeTia.tempNewListing?.category_data?.put("category_key", categoryId)
        FenbeTia.tempNewListingCategoryId = categoryId
        // A sub-category picked before (or left from an abandoned listing) no longer applies.
        FenbeTia.tempNewListing?.category_data?.remove("sub_category_key")
        FenbeTia.tempNewListingSubcategoryId = null
        // Requires AddListingDetailsFragment to be added under its simple class name; if it is not
        // found, the cast fails. A category id of 4 gives the path "additional/overview_items/4".
        val addListingDetailsFragment = supportFragmentManager.findFragmentByTag(AddListingDetailsFragment::class.java.simpleName) as AddListingDetailsFragment
        addListingDetailsFragment.onCategorySelected(categoryName, overviewUrl = "additional/overview_items/$categoryId")
    }

    // Stores both ids on the temp listing and the id fields, overwriting any earlier choice.
    override fun onSubCategorySelected(categoryId: Int, categoryName: String, subcategoryId: Int, subcategoryName: String) {
        FenbeTia.tempNewListing?.category_data?.put("category_key", categoryId)
        FenbeTia.tempNewListing?.category_data?.put("sub_category_key", subcategoryId)
        FenbeTia.tempNewListingCategoryId = categoryId
        FenbeTia.tempNewListingSubcategoryId = subcategoryId
        val addListingDetailsFragment = supportFragmentManager.findFragmentByTag(AddListingDetailsFragment::class.java.simpleName) as AddListingDetailsFragment
        // For category 4 and subcategory 7, the path is "additional/overview_items/4/7".
        addListingDetailsFragment.onCategorySelected(
            categoryName,
            subcategoryName,
            "additional/overview_items/$categoryId/$subcategoryId"
        )
    }
}
