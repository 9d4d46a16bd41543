/*
 * Hosts two tabbed pages of message lists, one for buying and one for selling. onAttach requires
 * the host to implement OnFragmentInteractionListener and throws otherwise; onDetach drops that
 * reference. Once the view exists, setupViewPager gives the pager an adapter built on the child
 * fragment manager and links the tab layout to it, so tabs take their titles from the adapter.
 */
package com.FenbeTia.FenbeTia_android.fragments

import android.content.Context
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.support.v4.view.ViewPager

import com.FenbeTia.FenbeTia_android.R

class MessagesFragment : Fragment() {
    private var mListener: OnFragmentInteractionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater!!.inflate(R.layout.fragment_messages, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViewPager()
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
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

    /**
     * This interface declares no methods; it serves only as the type check in onAttach.
     */
    interface OnFragmentInteractionListener

    private fun setupViewPager() {
        val messagesViewPager: ViewPager = view!!.findViewById(R.id.messagesViewPager)
        // childFragmentManager nests the pages in this fragment's lifecycle instead of the
        // activity's.
        messagesViewPager.adapter = MessagesPagerAdapter(childFragmentManager)
        val messagesTabLayout: TabLayout = view!!.findViewById(R.id.messagesTabLayout)
        // setupWithViewPager creates one tab per page from getCount and getPageTitle and keeps tab
        // selection and the shown page in step.
        messagesTabLayout.setupWithViewPager(messagesViewPager)
    }

    class MessagesPagerAdapter(var fm: FragmentManager): FragmentPagerAdapter(fm) {
        /**
         * Both list fragments are created as soon as the adapter is built; index 0 is buying and 1
         * is selling, and titles must stay in the same order.
         */
        val fragments = arrayListOf(MessagesListFragment.newInstance(MessagesListFragment.TYPE_BUYING),
            MessagesListFragment.newInstance(MessagesListFragment.TYPE_SELLING))
        val titles = arrayListOf("Buying", "Selling")

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getItem(position: Int): Fragment? {
            // The pager asks only for positions from 0 up to getCount minus one, so the index
            // stays within fragments.
            return fragments[position]
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return titles[position]
        }
    }
}
