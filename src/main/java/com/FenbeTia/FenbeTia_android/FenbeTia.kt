/*
 * Holds app-wide state for drafting a new listing and sets up the libraries the app needs at
 * startup. The companion object keeps a draft listing, its category and subcategory ids and its
 * image bytes in static fields shared across screens, readable either directly or through matching
 * get and set pairs. Android calls attachBaseContext before onCreate, so MultiDex is installed
 * before any startup code runs. onCreate then starts the Facebook SDK, registers a Firebase app
 * named "FenbeTia" from string resources, turns on Realtime Database disk persistence, sets the
 * Calligraphy default font and starts Dexter.
 */
package com.FenbeTia.FenbeTia_android

import android.app.Application
import android.content.Context
import android.support.multidex.MultiDex

import com.FenbeTia.FenbeTia_android.models.Listing
import com.facebook.FacebookSdk
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.database.FirebaseDatabase
import com.karumi.dexter.Dexter

import uk.co.chrisjenx.calligraphy.CalligraphyConfig

// Custom Application Class
class FenbeTia : Application() {

    /**
     * These fields live for the whole process and start as null; they keep their values until some
     * caller sets them back to null, so a draft survives moving between screens.
     */
    companion object {
        // temporary storage for a new listing and its category, subcategory and image data
        @JvmField var tempNewListing: Listing? = null
        @JvmField var tempNewListingCategoryId: Int? = null
        @JvmField var tempNewListingSubcategoryId: Int? = null
        @JvmField var tempNewListingImageData: ByteArray? = null

        fun getTempNewListingImageData(): ByteArray? {
            return tempNewListingImageData
        }

        fun setTempNewListingImageData(tempNewListingImageData: ByteArray?) {
            this.tempNewListingImageData = tempNewListingImageData
        }

        fun getTempNewListing(): Listing? {
            return tempNewListing
        }

        fun setTempNewListing(listing: Listing?) {
            tempNewListing = listing
        }

        fun getTempNewListingCategoryId(): Int? {
            return tempNewListingCategoryId
        }

        fun setTempNewListingCategoryId(categoryId: Int?) {
            tempNewListingCategoryId = categoryId
        }

        fun getTempNewListingSubcategoryId(): Int? {
            return tempNewListingSubcategoryId
        }

        fun setTempNewListingSubcategoryId(subcategoryId: Int?) {
            tempNewListingSubcategoryId = subcategoryId
        }
    }

    // Multidex is installed here, before any class from a secondary dex file is loaded
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    // lifecycle method initialises facebook sdk, firebase, calligraphy & dexter
    override fun onCreate() {
        super.onCreate()

        // Initialize sdk
        FacebookSdk.sdkInitialize(this)

        // Initialize Firebase Core SDK
        val options = FirebaseOptions.Builder()
            .setApiKey(getString(R.string.google_api_key))
            .setApplicationId(getString(R.string.google_app_id))
            .setStorageBucket(getString(R.string.google_storage_bucket))
            .build()
        // Because the app is registered under a name, it is separate from the default FirebaseApp,
        // and code that wants these options must look it up as
        // FirebaseApp.getInstance("FenbeTia").
        FirebaseApp.initializeApp(this, options, "FenbeTia")
        // Persistence has to be enabled before any other use of this database instance, or
        // Firebase throws, so this call must stay at the start of onCreate.
        FirebaseDatabase.getInstance().setPersistenceEnabled(true)

        // The fontPath attribute lets a layout override this default font on one view; it takes
        // effect only in activities that wrap their context with CalligraphyContextWrapper, as
        // LoginActivity does.
        CalligraphyConfig.initDefault(
            CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/ProximaNova-Regular.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        )


        Dexter.initialize(this)
    }
}
