/*
 * Binds the six views of a WelcomeScreenFragment's layout to the fragment's fields, and clears
 * them on unbind. The six are the pager, its tab strip, the navigation row, and the back, next and
 * get-started buttons. Binding runs one field at a time in the order written: each view is looked
 * up by id as required, then cast to the field's type. A missing id or a view of the wrong type
 * therefore stops binding at that field, with an error that names it.
 */
package com.FenbeTia.FenbeTia_android.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.FenbeTia.FenbeTia_android.R;

public class WelcomeScreenFragment$$ViewBinder<T extends WelcomeScreenFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.welcome_screen_view_pager, "field 'mViewPager'");
    target.mViewPager = finder.castView(view, R.id.welcome_screen_view_pager, "field 'mViewPager'");
    view = finder.findRequiredView(source, R.id.welcome_screen_tab_layout, "field 'mTabLayout'");
    target.mTabLayout = finder.castView(view, R.id.welcome_screen_tab_layout, "field 'mTabLayout'");
    view = finder.findRequiredView(source, R.id.welcomeScreenNavigationLayout, "field 'mNavigationLayout'");
    target.mNavigationLayout = finder.castView(view, R.id.welcomeScreenNavigationLayout, "field 'mNavigationLayout'");
    view = finder.findRequiredView(source, R.id.welcomeScreenBackButton, "field 'mBackButton'");
    target.mBackButton = finder.castView(view, R.id.welcomeScreenBackButton, "field 'mBackButton'");
    view = finder.findRequiredView(source, R.id.welcomeScreenNextButton, "field 'mNextButton'");
    target.mNextButton = finder.castView(view, R.id.welcomeScreenNextButton, "field 'mNextButton'");
    view = finder.findRequiredView(source, R.id.welcomeScreenGetStartedButton, "field 'mGetStartedButton'");
    target.mGetStartedButton = finder.castView(view, R.id.welcomeScreenGetStartedButton, "field 'mGetStartedButton'");
  }

  /**
   * Drops the references to all six views so the fragment no longer holds its old layout.
   */
  @Override public void unbind(T target) {
    target.mViewPager = null;
    target.mTabLayout = null;
    target.mNavigationLayout = null;
    target.mBackButton = null;
    target.mNextButton = null;
    target.mGetStartedButton = null;
  }
}
