/*
 * Checks the e-mail and password typed into the log-in form, signs in through FirebaseAuth and, on
 * success, hands control to LoginActivity.startApplication. The forgot-password button swaps in
 * ForgotPasswordFragment through LoginActivity.launchFragment. onCreateView binds the views and
 * must run before logIn, which reads the fields and anchors its snackbars on mToolbar. A single
 * mSnackbar field holds first the progress message and then the failure message, so the failure
 * callback dismisses the first before replacing it.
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
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.rengwuxian.materialedittext.MaterialEditText;

/**
 * Log-in screen with e-mail and password. A successful sign-in starts the app through
 * LoginActivity, so the host must be a LoginActivity implementing OnFragmentInteractionListener.
 */
public class AuthenticationFragment extends Fragment {

    private Toolbar mToolbar;

    private MaterialEditText mEmailField;

    private MaterialEditText mPasswordField;

    private Button mLoginButton;

    private Button mForgotPasswordButton;

    /**
     * The snackbar on screen now: the indefinite progress message while a sign-in is pending, then
     * the failure message if the sign-in fails.
     */
    private Snackbar mSnackbar;

    private OnFragmentInteractionListener mListener;

    public interface OnFragmentInteractionListener {
    }

    public AuthenticationFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_authentication, container, false);

        mToolbar = rootView.findViewById(R.id.toolbar);
        mEmailField = rootView.findViewById(R.id.authentication_email_field);
        mPasswordField = rootView.findViewById(R.id.authentication_password_field);
        mLoginButton = rootView.findViewById(R.id.authentication_login_button);
        mForgotPasswordButton = rootView.findViewById(R.id.authentication_forgot_password_button);

        // Must run after mToolbar is found, since it installs that toolbar as the activity's
        // action bar.
        setupToolbar();

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
            }
        });

        mForgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LoginActivity) getActivity()).launchFragment(new ForgotPasswordFragment());
            }
        });

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in setupToolbar arrives with this id; popping returns to
            // whatever fragment was below this one.
            case android.R.id.home:
                getActivity().getSupportFragmentManager().popBackStack();
                // Consumed, so a fragment added above this one does not pop the back stack a
                // second time.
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
        // Thrown during attach, so a host that lacks the interface fails as soon as the fragment
        // is added.
        throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private void setupToolbar() {
        // Without this the fragment is never offered onOptionsItemSelected, so the up arrow would
        // not reach it.
        setHasOptionsMenu(true);

        ((LoginActivity) getActivity()).setSupportActionBar(mToolbar);
        ((LoginActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((LoginActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    private void logIn() {
        // Trimmed like the password stored at sign-up.
        String email = mEmailField.getText().toString().trim().toLowerCase();
        String password = mPasswordField.getText().toString().trim();

        boolean isValid = true;

        if (email.isEmpty()) {
            isValid = false;
            mEmailField.setError("Email is required");
        }
        // The isEmpty guard keeps an empty field showing "Email is required" instead of having it
        // overwritten by "Invalid email".
        if (!email.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            isValid = false;
            mEmailField.setError("Invalid email");
        }
        if (password.isEmpty()) {
            isValid = false;
            mPasswordField.setError("Password is required");
        }

        if (isValid) {
            // Stays up until one of the callbacks below dismisses it.
            mSnackbar = Snackbar.make(mToolbar, "Logging in...", Snackbar.LENGTH_INDEFINITE);
            mSnackbar.show();

            // Only one of the two listeners runs when the sign-in task finishes, and each one
            // dismisses the progress snackbar first.
            FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password)
                    .addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                        @Override
                        public void onSuccess(AuthResult authResult) {
                            mSnackbar.dismiss();
                            ((LoginActivity) getActivity()).startApplication();
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            mSnackbar.dismiss();
                            // The new snackbar replaces the progress one in the shared field. Its
                            // text is Firebase's exception message after the "Login failed: "
                            // prefix.
                            mSnackbar = Snackbar.make(mToolbar, "Login failed: " + e.getMessage(), Snackbar.LENGTH_LONG);
                            mSnackbar.show();
                        }
                    });
        }
    }
}
