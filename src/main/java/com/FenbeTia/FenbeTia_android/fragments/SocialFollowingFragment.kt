/*
 * Hosts two tabbed pages, built by SocialFollowingFragmentList with its following and followers
 * types, in a ViewPager linked to a TabLayout, and a back button that calls the fragment's remove
 * extension. onCreateView inflates the layout. onViewCreated then wires the button and builds the
 * pager; this must follow inflation because both look their widgets up through the fragment's
 * view. The host context must implement OnFragmentInteractionListener and is held from attach to
 * detach.
 */
package com.FenbeTia.FenbeTia_android.fragments

import android.content.Context
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import com.FenbeTia.FenbeTia_android.R
import com.FenbeTia.FenbeTia_android.extensionfunctions.remove
import org.jetbrains.anko.onClick

/**
 * A [Fragment] subclass.
 */
class SocialFollowingFragment : Fragment() {

    /**
     * Holds the host only between onAttach and onDetach and is null outside that window.
     */
    private var mListener: OnFragmentInteractionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater!!.inflate(R.layout.fragment_social_following, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.view!!.findViewById<ImageButton>(R.id.backButton).onClick {
            this@SocialFollowingFragment.remove()
        }

        setupViewPager()
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Attaching to a context that does not implement the interface fails at once with a
        // RuntimeException. A null context fails earlier, on the !!, with a NullPointerException.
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
     * Declares no methods; onAttach only checks that the host implements it.
     */
    interface OnFragmentInteractionListener

    /**
     * Creates both page fragments once, when the adapter is built. Position 0 is the following
     * list and position 1 the followers list, and titles matches them by index. The pager asks
     * only for positions 0 to getCount() - 1.
     */
    inner class SocialFollowingPagerAdapter(fragmentManager: FragmentManager) :
        FragmentPagerAdapter(fragmentManager) {

        private val fragments = arrayOf(
            SocialFollowingFragmentList.newInstance(SocialFollowingFragmentList.TYPE_FOLLOWING),
            SocialFollowingFragmentList.newInstance(SocialFollowingFragmentList.TYPE_FOLLOWERS)
        )

        private val titles = arrayOf("Following", "Followers")

        override fun getCount(): Int = fragments.size

        override fun getItem(position: Int): Fragment? = fragments[position]

        override fun getPageTitle(position: Int): CharSequence? = titles[position]

    }

    private fun setupViewPager() {

        // childFragmentManager nests the pages inside this fragment. Once linked, the TabLayout
        // takes its tab labels from getPageTitle.
        view!!.findViewById<ViewPager>(R.id.socialFollowingViewPager).adapter =
            SocialFollowingPagerAdapter(childFragmentManager)
        view!!.findViewById<TabLayout>(R.id.socialFollowingTabLayout)
            .setupWithViewPager(view!!.findViewById<ViewPager>(R.id.socialFollowingViewPager))
    }

}
