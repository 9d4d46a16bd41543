/*
 * Gathers extension helpers for the keyboard, fragment navigation, update detection, relative
 * dates and bitmaps. launchFragment and Fragment.remove work as a pair: the first adds a fragment
 * as a back-stack transaction, the second pops the top transaction, and both hide the keyboard
 * first. isAppUpdated stores the installed version code in the default shared preferences, so it
 * reports each version increase only once. formatShortDate turns a past timestamp into a coarse "N
 * units" label. The bitmap helpers crop, rotate, JPEG-encode and decode images.
 */
package com.FenbeTia.FenbeTia_android.extensionfunctions

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ThumbnailUtils
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.View
import com.FenbeTia.FenbeTia_android.R
import org.jetbrains.anko.inputMethodManager
import java.io.ByteArrayOutputStream
import java.util.Calendar

fun Activity.showKeyboard(show: Boolean, view: View? = null) {
    if (show) {
        inputMethodManager.showSoftInput(view, 0)
    } else if (!show) {
        // Hiding uses the focused view's window token, so the view argument only matters when
        // showing.
        inputMethodManager.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
    }
}



fun Context.isAppUpdated(): Boolean {
    val preferences = PreferenceManager.getDefaultSharedPreferences(this)
    val versionCode = packageManager.getPackageInfo(packageName, 0).versionCode
    // With no stored value the default 0 is compared. Stored 3 and installed 4 writes 4 and
    // returns true, and the next call returns false. commit writes synchronously before the result
    // is returned.
    return if (preferences.getInt("versionCode", 0) < versionCode) {
        preferences.edit().putInt("versionCode", versionCode).commit()
        true
    } else
        false
}



fun Context.launchFragment(
        fragment: Fragment, container: Int = R.id.main_container,
        inAnimation: Int = R.anim.slide_left, outAnimation: Int = R.anim.slide_right,
        tag: String = fragment.javaClass.simpleName) {
    // The fragment is added over the current one rather than replacing it. The enter and exit
    // animations are reused for the pop, and the back-stack entry is named after the fragment's
    // class.
    if (this is AppCompatActivity) {
        showKeyboard(false)
        supportFragmentManager.beginTransaction()
                .setCustomAnimations(inAnimation, outAnimation, inAnimation, outAnimation)
                .add(container, fragment, tag)
                .addToBackStack(fragment.javaClass.simpleName)
                .commit()
    }


}



fun Context.formatShortDate(millis: Long): String {
    val date = Calendar.getInstance()
    date.timeInMillis = millis
    val today = Calendar.getInstance()
    // Whole years and months elapsed: the calendar difference, less one where the date moved on by
    // it is still after today. Posted December 31, viewed January 1, gives 0 years and 0 months.
    fun elapsed(field: Int, diff: Int) =
            if ((date.clone() as Calendar).apply { add(field, diff) }.after(today)) diff - 1 else diff
    // monthDiff counts all months, years included, but the year checks come first, so months are
    // reached only under a year. A future timestamp gives negative counts and "moments ago".
    val yearDiff = elapsed(Calendar.YEAR, today.get(Calendar.YEAR) - date.get(Calendar.YEAR))
    val monthDiff = elapsed(Calendar.MONTH, 12 * (today.get(Calendar.YEAR) - date.get(Calendar.YEAR)) +
            today.get(Calendar.MONTH) - date.get(Calendar.MONTH))
    // Weeks, days, hours and minutes are whole spans of the time elapsed.
    val minDiff = (today.timeInMillis - millis) / 60_000
    // Counts truncate: 90 minutes gives hourDiff 1, so "1 hour".
    val hourDiff = minDiff / 60
    val dayDiff = hourDiff / 24
    val weekDiff = dayDiff / 7

    // Units are compared from largest to smallest, and the first positive count wins: posted
    // March 5, viewed June 2, gives monthDiff 2, so "2 months".
    return if (yearDiff > 1)
        "$yearDiff years"
    else if (yearDiff > 0)
        "$yearDiff year"
    else if (monthDiff > 1)
        "$monthDiff months"
    else if (monthDiff > 0)
        "$monthDiff month"
    else if (weekDiff > 1)
        "$weekDiff weeks"
    else if (weekDiff > 0)
        "$weekDiff week"
    else if (dayDiff > 1)
        "$dayDiff days"
    else if (dayDiff > 0)
        "$dayDiff day"
    else if (hourDiff > 1)
        "$hourDiff hours"
    else if (hourDiff > 0)
        "$hourDiff hour"
    else if (minDiff > 1)
        "$minDiff minutes"
    else if (minDiff > 0)
        "$minDiff minute"
    else
        "moments ago"
}

fun Fragment.remove() {
    // Popping removes the topmost back-stack transaction, which is the most recent launchFragment
    // call.
    if (activity != null) {
        (activity as AppCompatActivity).supportFragmentManager.popBackStack()
        activity.showKeyboard(false)
    }
}

fun Bitmap.toByteArray(): ByteArray {
    val stream = ByteArrayOutputStream()
    // Quality 50 is lossy, and JPEG keeps no transparency.
    compress(Bitmap.CompressFormat.JPEG, 50, stream)
    return stream.toByteArray()
}

fun Bitmap.toSquare(): Bitmap {
    // The image is cropped to a square whose side is the shorter edge: 400×300 gives 300×300.
    return if (width >= height) {
        ThumbnailUtils.extractThumbnail(this, height, height)
    } else {
        ThumbnailUtils.extractThumbnail(this, width, width)
    }
}

fun Bitmap.rotate(angle: Float): Bitmap {
    val matrix = Matrix()
    matrix.postRotate(angle)
    // A 90-degree turn swaps width and height, and the final true filters the resampled pixels.
    return  Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
}

fun ByteArray.toBitmap(): Bitmap {
    return BitmapFactory.decodeByteArray(this, 0, size)
}
