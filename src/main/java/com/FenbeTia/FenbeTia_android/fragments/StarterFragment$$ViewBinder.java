/*
 * Binds the four buttons of a StarterFragment's layout to its fields through ButterKnife, and
 * clears them again on unbind. Each view is looked up by resource id as a required view, then cast
 * to the field's type. The quoted field name goes into the error raised when the view is missing.
 */
package com.FenbeTia.FenbeTia_android.fragments;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;

import com.FenbeTia.FenbeTia_android.R;

public class StarterFragment$$ViewBinder<T extends StarterFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.login_fragment_login_button, "field 'mLoginButton'");
    target.mLoginButton = finder.castView(view, R.id.login_fragment_login_button, "field 'mLoginButton'");
    view = finder.findRequiredView(source, R.id.login_fragment_signup_button, "field 'mSignUpButton'");
    target.mSignUpButton = finder.castView(view, R.id.login_fragment_signup_button, "field 'mSignUpButton'");
    view = finder.findRequiredView(source, R.id.login_fragment_facebook_button, "field 'mFacebookButton'");
    target.mFacebookButton = finder.castView(view, R.id.login_fragment_facebook_button, "field 'mFacebookButton'");
    view = finder.findRequiredView(source, R.id.login_fragment_terms, "field 'mTermsButton'");
    target.mTermsButton = finder.castView(view, R.id.login_fragment_terms, "field 'mTermsButton'");
  }

  /**
   * Nulls every bound field so the fragment keeps no references to the old view hierarchy after
   * unbind.
   */
  @Override public void unbind(T target) {
    target.mLoginButton = null;
    target.mSignUpButton = null;
    target.mFacebookButton = null;
    target.mTermsButton = null;
  }
}
