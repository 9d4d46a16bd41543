/*
 * Inflates fragment_create_listing and holds nothing but the listener taken from its host while
 * attached. onAttach requires the host to implement OnFragmentInteractionListener, and onDetach
 * clears the reference so the fragment keeps no hold on a detached activity.
 */
package com.FenbeTia.FenbeTia_android.fragments

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.FenbeTia.FenbeTia_android.R

/**
 * The empty page behind the create-listing tab. The tab never shows it: selecting the tab opens
 * the add-picture flow instead.
 */
class CreateListingFragment : Fragment() {
    private var mListener: OnFragmentInteractionListener? = null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The !! throws a NullPointerException if the inflater passed in is null.
        return inflater!!.inflate(R.layout.fragment_create_listing, container, false)
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The host must implement the listener, or attaching throws a RuntimeException.
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(context!!.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    interface OnFragmentInteractionListener
}
