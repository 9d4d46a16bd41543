/*
 * Connects each view of the sign-up layout to the matching field of a SignUpFragment, and clears
 * those fields again. bind looks up each id in the source. It fails if the id is absent, casts the
 * view to the field's type, and stores it in the target. unbind sets the same twelve fields to
 * null so the fragment stops referring to views that belong to a layout which is gone.
 * ButterKnife.bind in the fragment's onCreateView drives bind.
 */
package com.FenbeTia.FenbeTia_android.fragments;

import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.FenbeTia.FenbeTia_android.R;
import com.rengwuxian.materialedittext.MaterialEditText;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * The bound T extends SignUpFragment so that bind can write the fragment's package-private fields
 * directly from this class in the same package.
 */
public class SignUpFragment$$ViewBinder<T extends SignUpFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws rather than returning null when the id is missing from source, so a
    // layout lacking any of these ids fails here; the quoted field description only labels that
    // error.
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    // castView returns the view as the field's declared type, inferred from the assignment, so a
    // view of another type in the layout fails here instead of at first use.
    target.mToolbar = finder.castView(view, R.id.toolbar, "field 'mToolbar'");
    view = finder.findRequiredView(source, R.id.sign_up_profile_picture, "field 'mProfilePictureImageView'");
    target.mProfilePictureImageView = finder.castView(view, R.id.sign_up_profile_picture, "field 'mProfilePictureImageView'");
    view = finder.findRequiredView(source, R.id.sign_up_edit_profile_picture_fab, "field 'mEditProfilePictureFab'");
    target.mEditProfilePictureFab = finder.castView(view, R.id.sign_up_edit_profile_picture_fab, "field 'mEditProfilePictureFab'");
    view = finder.findRequiredView(source, R.id.sign_up_signup_button, "field 'mSignUpButton'");
    target.mSignUpButton = finder.castView(view, R.id.sign_up_signup_button, "field 'mSignUpButton'");
    view = finder.findRequiredView(source, R.id.sign_up_name_field, "field 'mNameField'");
    target.mNameField = finder.castView(view, R.id.sign_up_name_field, "field 'mNameField'");
    view = finder.findRequiredView(source, R.id.sign_up_surname_field, "field 'mSurnameField'");
    target.mSurnameField = finder.castView(view, R.id.sign_up_surname_field, "field 'mSurnameField'");
    view = finder.findRequiredView(source, R.id.sign_up_email_field, "field 'mEmailField'");
    target.mEmailField = finder.castView(view, R.id.sign_up_email_field, "field 'mEmailField'");
    view = finder.findRequiredView(source, R.id.sign_up_password_field, "field 'mPasswordField'");
    target.mPasswordField = finder.castView(view, R.id.sign_up_password_field, "field 'mPasswordField'");
    view = finder.findRequiredView(source, R.id.sign_up_password_repeat_field, "field 'mPasswordRepeatField'");
    target.mPasswordRepeatField = finder.castView(view, R.id.sign_up_password_repeat_field, "field 'mPasswordRepeatField'");
    view = finder.findRequiredView(source, R.id.sign_up_gender_field, "field 'mGenderField'");
    target.mGenderField = finder.castView(view, R.id.sign_up_gender_field, "field 'mGenderField'");
    view = finder.findRequiredView(source, R.id.sign_up_password_show_button, "field 'mPasswordShowButton'");
    target.mPasswordShowButton = finder.castView(view, R.id.sign_up_password_show_button, "field 'mPasswordShowButton'");
    view = finder.findRequiredView(source, R.id.sign_up_password_repeat_show_button, "field 'mPasswordRepeatShowButton'");
    target.mPasswordRepeatShowButton = finder.castView(view, R.id.sign_up_password_repeat_show_button, "field 'mPasswordRepeatShowButton'");
  }

  @Override
  public void unbind(T target) {
    // Only nulls the references; any use of these fields after unbind and before the next bind
    // throws a NullPointerException.
    target.mToolbar = null;
    target.mProfilePictureImageView = null;
    target.mEditProfilePictureFab = null;
    target.mSignUpButton = null;
    target.mNameField = null;
    target.mSurnameField = null;
    target.mEmailField = null;
    target.mPasswordField = null;
    target.mPasswordRepeatField = null;
    target.mGenderField = null;
    target.mPasswordShowButton = null;
    target.mPasswordRepeatShowButton = null;
  }
}
