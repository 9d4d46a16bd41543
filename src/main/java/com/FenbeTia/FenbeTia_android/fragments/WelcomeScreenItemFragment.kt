/*
 * Shows one page of the welcome tips. newInstance stores a page index in the arguments, onCreate
 * reads it back, and onViewCreated picks the image, text and title for that index. Indexes 0 to 3
 * each have their own content, and any other index falls back to the first page's.
 */
package com.FenbeTia.FenbeTia_android.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.FenbeTia.FenbeTia_android.R

import kotlinx.android.synthetic.main.fragment_welcome_screen_item.view.*
import org.jetbrains.anko.imageResource

class WelcomeScreenItemFragment : Fragment() {
    /**
     * Defaults to 0 when no arguments were set, which shows the first page.
     */
    private var position: Int = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            position = it.getInt(ARG_POSITION)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {


        return inflater!!.inflate(R.layout.fragment_welcome_screen_item, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        // A NullPointerException while filling the view is dropped, so the layout keeps its
        // default content.
        try {
            this.view.welcomeScreenItemImage.imageResource =
                when (position) {
                    0 -> R.drawable.ws_1
                    1 -> R.drawable.ws_2
                    2 -> R.drawable.ws_3
                    3 -> R.drawable.ws_4
                    else -> R.drawable.ws_1
                }
            this.view.welcomeScreenItemText.text = when (position) {
                0 -> "To get started, scroll through these quick tips."
                1 -> "Great deals from great sellers. Search for cars, property and other stuff around you."
                2 -> "Chat to sellers and if you are tempted to buy - Make an offer by a single tap."
                3 -> "See how easy it is to list your items for sale on FenbeTia."
                else -> "To get started, scroll through these quick tips."
            }
            this.view.welcomeScreenItemTitle.text = when (position) {
                0 -> "Glad you\nmade it here"
                1 -> "Discover\namazing stuff"
                2 -> "Live chat for\nBuyers & Sellers"
                3 -> "Sell in less\nthan 60 seconds"
                else -> "Glad you\nmade it here"
            }

        } catch (exception: NullPointerException){

        }
    }

    companion object {

        private val ARG_POSITION = "position"

        /**
         * Pages should be created through this so the index lives in the arguments, which are
         * restored when the fragment is recreated, unlike a field set directly.
         */
        fun newInstance(position: Int): WelcomeScreenItemFragment {
            val fragment =
                WelcomeScreenItemFragment()
            val args = Bundle()
            args.putInt(ARG_POSITION, position)
            fragment.arguments = args
            return fragment
        }
    }

}
