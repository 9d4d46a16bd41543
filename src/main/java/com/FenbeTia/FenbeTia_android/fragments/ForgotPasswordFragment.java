/*
 * Checks the typed e-mail and asks FirebaseAuth to send a reset message to it, then reports the
 * outcome in a snackbar anchored on the toolbar. onCreateView binds the views, installs the
 * toolbar as the host LoginActivity's action bar and wires the reset button to resetPassword. The
 * up arrow pops back to the fragment below. No progress message is shown while the request is
 * pending.
 */
package com.FenbeTia.FenbeTia_android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.FenbeTia.FenbeTia_android.LoginActivity;
import com.FenbeTia.FenbeTia_android.R;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.rengwuxian.materialedittext.MaterialEditText;

/**
 * Asks Firebase to send a password reset e-mail to the address entered. The host must be a
 * LoginActivity implementing OnFragmentInteractionListener.
 */
public class ForgotPasswordFragment extends Fragment {

    private Toolbar mToolbar;

    private MaterialEditText mEmailField;

    private Button mResetButton;

    private OnFragmentInteractionListener mListener;

    public interface OnFragmentInteractionListener {
    }

    public ForgotPasswordFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_forgot_password, container, false);

        mToolbar = rootView.findViewById(R.id.toolbar);
        mEmailField = rootView.findViewById(R.id.forgot_password_email_field);
        mResetButton = rootView.findViewById(R.id.forgot_password_reset_button);

        // Runs after mToolbar is found, because setupToolbar hands that toolbar to the activity.
        setupToolbar();

        mResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPassword();
            }
        });

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Delivered only because setupToolbar calls setHasOptionsMenu and enables the up
            // arrow.
            case android.R.id.home:
                getActivity().getSupportFragmentManager().popBackStack();
                // Consumed, so the back stack is popped only once.
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
            return;
        }
        throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private void setupToolbar() {
        setHasOptionsMenu(true);

        ((LoginActivity) getActivity()).setSupportActionBar(mToolbar);
        ((LoginActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((LoginActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    private void resetPassword() {
        final String email = mEmailField.getText().toString().trim().toLowerCase();

        // Unlike the log-in form, each check returns at once, so only the first problem shows and
        // no request is sent.
        if (email.isEmpty()) {
            mEmailField.setError("Email is required");
            return;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mEmailField.setError("Invalid email");
            return;
        }

        // These snackbars are not kept in a field; each outcome makes and shows its own.
        FirebaseAuth.getInstance().sendPasswordResetEmail(email)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Snackbar.make(mToolbar, "A password reset e-mail has been sent to " + email + ".", Snackbar.LENGTH_LONG).show();
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // The text after the prefix is Firebase's exception message, as it is for
                        // failed log-ins.
                        Snackbar.make(mToolbar, "Password reset failed: " + e.getMessage(), Snackbar.LENGTH_LONG).show();
                    }
                });
    }
}
