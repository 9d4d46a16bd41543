/*
 * A full-screen fragment with two gestures: a tap on the background closes it, and a long press on
 * the inner view opens a fixed web address.
 */
package com.FenbeTia.FenbeTia_android.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.FenbeTia.FenbeTia_android.R
import com.FenbeTia.FenbeTia_android.extensionfunctions.remove
import kotlinx.android.synthetic.main.fragment_easter_egg.view.*
import org.jetbrains.anko.onClick
import org.jetbrains.anko.onLongClick

/**
 * A simple [Fragment] subclass.
 */
class EasterEggFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.fragment_easter_egg, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view.easterEggBackground.onClick {
            // Tapping anywhere on the background closes this fragment.
            remove()
        }

        this.view.easterEggDoubleEasterEgg.onLongClick {
            // ACTION_VIEW with a web URI hands the address to whichever app handles it, usually a
            // browser.
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=U4DktlGeysw"))
            startActivity(browserIntent)
            // Returning true consumes the long press, so no plain click follows it.
            return@onLongClick true
        }
    }
}
