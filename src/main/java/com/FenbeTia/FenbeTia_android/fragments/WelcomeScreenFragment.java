/*
 * Shows a four-page welcome walkthrough: a ViewPager of item fragments, a row of tab icons used as
 * page dots, back and next buttons, and a get-started button on the last page. onCreateView binds
 * the views, sets up the pager and wires the buttons. From then on, the page-change listener keeps
 * the dots and button visibility in step with the current page. Pressing get started stores a
 * welcomeScreenShown flag in the default shared preferences and asks the host, cast to
 * MainActivity, to restart. The host must also implement OnFragmentInteractionListener, which is
 * checked on attach.
 */
package com.FenbeTia.FenbeTia_android.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.FenbeTia.FenbeTia_android.MainActivity;
import com.FenbeTia.FenbeTia_android.R;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link WelcomeScreenFragment.OnFragmentInteractionListener} interface.
 */
public class WelcomeScreenFragment extends Fragment {

    @Bind(R.id.welcome_screen_view_pager)
    ViewPager mViewPager;

    @Bind(R.id.welcome_screen_tab_layout)
    TabLayout mTabLayout;

    @Bind(R.id.welcomeScreenNavigationLayout)
    LinearLayout mNavigationLayout;

    @Bind(R.id.welcomeScreenBackButton)
    Button mBackButton;

    @Bind(R.id.welcomeScreenNextButton)
    Button mNextButton;

    @Bind(R.id.welcomeScreenGetStartedButton)
    Button mGetStartedButton;

    private SharedPreferences mPreferences;
    private SharedPreferences.Editor mPreferenceEditor;

    private OnFragmentInteractionListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_welcome_screen, container, false);

        ButterKnife.bind(this, rootView);

        setupViewPager();

        mGetStartedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                mPreferenceEditor = mPreferences.edit();
                // apply() queues the write in the background, and the restart call follows at
                // once.
                mPreferenceEditor.putBoolean("welcomeScreenShown", true);
                mPreferenceEditor.apply();

                ((MainActivity)getActivity()).restart();
            }
        });

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves one page forward; ViewPager clamps the index to its pages, so on the last
                // page the page stays the same.
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
            }
        });

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves one page back; on page 0 the clamped index keeps the pager where it is.
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws at attach time when the host lacks the interface, so a wrong host fails as soon
        // as it adds the fragment.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private void setupViewPager(){
        mViewPager.setAdapter(new WelcomeScreenPagerAdapter(getChildFragmentManager()));

        // Adds one tab per adapter page, four in all, each with the unselected indicator; the tabs
        // serve only as page dots and are never attached to the pager.
        for(int i = 0; i < mViewPager.getAdapter().getCount(); i++){
            mTabLayout.addTab(mTabLayout.newTab().setIcon(R.drawable.tab_indicator_unselected_dark));
        }

        //Make first tab selected
        mTabLayout.getTabAt(0).setIcon(getResources().getDrawable(R.drawable.tab_indicator_selected_dark));

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Resets every dot to unselected, then marks only the dot at the new position.
                for(int i = 0; i < mTabLayout.getTabCount(); i++){
                    mTabLayout.getTabAt(i).setIcon(getResources().getDrawable(R.drawable.tab_indicator_unselected_dark));
                }
                mTabLayout.getTabAt(position).setIcon(getResources().getDrawable(R.drawable.tab_indicator_selected_dark));

                // Page 0 hides back. Page 3, the last of four, hides the whole navigation row and
                // shows get started. INVISIBLE keeps the row's space, while GONE lets get started
                // take up no space on earlier pages.
                mBackButton.setVisibility((position == 0) ? View.INVISIBLE : View.VISIBLE);
                mNavigationLayout.setVisibility((position == 3) ? View.INVISIBLE : View.VISIBLE);

                mGetStartedButton.setVisibility((position == 3) ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnFragmentInteractionListener {
    }

    /**
     * Inner (non-static) class, so each adapter holds a reference to the enclosing fragment.
     */
    public class WelcomeScreenPagerAdapter extends FragmentPagerAdapter {

        public WelcomeScreenPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Asks the Kotlin companion factory for the page at this index, 0 to 3.
            return WelcomeScreenItemFragment.Companion.newInstance(position);
        }

        @Override
        public int getCount() {
            // Must agree with the position-3 checks in the page listener, which treat index 3 as
            // the last page.
            return 4;
        }
    }
}
