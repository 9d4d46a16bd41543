/*
 * Connects the fragment's view fields to views found by id in an inflated layout, and disconnects
 * them again. bind looks up each of twelve ids in source, failing if any is absent, and casts the
 * found view into the matching field of target. unbind sets every one of those fields back to
 * null, so the fragment holds no view references once it runs.
 */
package com.FenbeTia.FenbeTia_android.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.FenbeTia.FenbeTia_android.R;

/**
 * The bound T lets this class, in the same package, assign the fragment's package-private fields
 * directly.
 */
public class PhoneNumberFragment$$ViewBinder<T extends PhoneNumberFragment> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        // The string given with each lookup names the field and goes into the error raised when
        // the id is missing from source.
        View view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
        // castView converts the found view to the type of the field being assigned, so a view of
        // another type fails at bind time rather than at first use.
        target.mToolbar = finder.castView(view, R.id.toolbar, "field 'mToolbar'");
        view = finder.findRequiredView(source, R.id.phone_number_request_layout, "field 'mRequestLayout'");
        target.mRequestLayout = finder.castView(view, R.id.phone_number_request_layout, "field 'mRequestLayout'");
        view = finder.findRequiredView(source, R.id.phone_number_number_field, "field 'mNumberEditText'");
        target.mNumberEditText = finder.castView(view, R.id.phone_number_number_field, "field 'mNumberEditText'");
        view = finder.findRequiredView(source, R.id.phone_number_prefix_field, "field 'mPrefixEditText'");
        target.mPrefixEditText = finder.castView(view, R.id.phone_number_prefix_field, "field 'mPrefixEditText'");
        view = finder.findRequiredView(source, R.id.phone_number_verify_button, "field 'mVerifyButton'");
        target.mVerifyButton = finder.castView(view, R.id.phone_number_verify_button, "field 'mVerifyButton'");
        view = finder.findRequiredView(source, R.id.phone_number_verify_layout, "field 'mVerifyLayout'");
        target.mVerifyLayout = finder.castView(view, R.id.phone_number_verify_layout, "field 'mVerifyLayout'");
        view = finder.findRequiredView(source, R.id.phone_number_verify_box_1, "field 'mCodeEditText1'");
        target.mCodeEditText1 = finder.castView(view, R.id.phone_number_verify_box_1, "field 'mCodeEditText1'");
        view = finder.findRequiredView(source, R.id.phone_number_verify_box_2, "field 'mCodeEditText2'");
        target.mCodeEditText2 = finder.castView(view, R.id.phone_number_verify_box_2, "field 'mCodeEditText2'");
        view = finder.findRequiredView(source, R.id.phone_number_verify_box_3, "field 'mCodeEditText3'");
        target.mCodeEditText3 = finder.castView(view, R.id.phone_number_verify_box_3, "field 'mCodeEditText3'");
        view = finder.findRequiredView(source, R.id.phone_number_verify_box_4, "field 'mCodeEditText4'");
        target.mCodeEditText4 = finder.castView(view, R.id.phone_number_verify_box_4, "field 'mCodeEditText4'");
        view = finder.findRequiredView(source, R.id.phone_number_resend_code_button, "field 'mResendButton'");
        target.mResendButton = finder.castView(view, R.id.phone_number_resend_code_button, "field 'mResendButton'");
        view = finder.findRequiredView(source, R.id.phoneNumberScrollView, "field 'mScrollView'");
        target.mScrollView = finder.castView(view, R.id.phoneNumberScrollView, "field 'mScrollView'");
    }

    @Override
    public void unbind(T target) {
        // Clears the same twelve fields that bind sets; any field left out here would keep its old
        // view alive.
        target.mToolbar = null;
        target.mRequestLayout = null;
        target.mNumberEditText = null;
        target.mPrefixEditText = null;
        target.mVerifyButton = null;
        target.mVerifyLayout = null;
        target.mCodeEditText1 = null;
        target.mCodeEditText2 = null;
        target.mCodeEditText3 = null;
        target.mCodeEditText4 = null;
        target.mResendButton = null;
        target.mScrollView = null;
    }
}
