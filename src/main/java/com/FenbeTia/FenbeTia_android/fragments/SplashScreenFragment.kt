/*
 * Removal is scheduled as a delayed post on a main-looper Handler and cancelled on pause. Both
 * calls use the same removeSplash instance, because removeCallbacks matches the exact Runnable
 * that was posted, so it is kept in a field instead of being created anew each time.
 */
package com.FenbeTia.FenbeTia_android.fragments

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.FenbeTia.FenbeTia_android.R
import com.FenbeTia.FenbeTia_android.extensionfunctions.remove

/**
 * Shows the app's name over the main screen for a moment, then removes itself.
 */
class SplashScreenFragment : Fragment() {

    /**
     * In milliseconds, as postDelayed takes them.
     */
    private val SPLASH_DURATION = 1500L

    private val handler = Handler(Looper.getMainLooper())
    private val removeSplash = Runnable { remove() }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.fragment_splash_screen, container, false)
    }

    // The removal is posted only while the fragment is resumed, so it never runs once the
    // fragment is gone or its activity has saved its state. A paused splash waits again on resume.
    override fun onResume() {
        super.onResume()
        handler.postDelayed(removeSplash, SPLASH_DURATION)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(removeSplash)
    }
}
