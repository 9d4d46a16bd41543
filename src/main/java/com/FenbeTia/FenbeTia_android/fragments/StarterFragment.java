/*
 * Shows the first login screen, with four choices: log in, sign up, continue with Facebook, or
 * open the terms page. On the Facebook path, loginWithFacebook registers a callback and starts the
 * Facebook login. The result comes back through onActivityResult to that callback, and on success
 * the access token goes to handleFacebookAccessToken for a Firebase sign-in.
 * handleFirebaseAuthResult then reads a Facebook-id mapping from the database to choose between
 * sign-up and starting the app. One snackbar field carries the progress and error messages across
 * these asynchronous steps, and the host activity is always cast to LoginActivity.
 */
package com.FenbeTia.FenbeTia_android.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.FenbeTia.FenbeTia_android.LoginActivity;
import com.FenbeTia.FenbeTia_android.R;
import com.FenbeTia.FenbeTia_android.models.User;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

public class StarterFragment extends Fragment {

    /**
     * Log tag taken from the runtime class, so a subclass logs under its own simple name.
     */
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Created anew on each Facebook login attempt; stays null until the first attempt, and
     * onActivityResult skips forwarding while it is null.
     */
    private CallbackManager callbackManager;

    @Bind(R.id.login_fragment_login_button)
    Button mLoginButton;

    @Bind(R.id.login_fragment_signup_button)
    Button mSignUpButton;

    @Bind(R.id.login_fragment_facebook_button)
    Button mFacebookButton;

    @Bind(R.id.login_fragment_terms)
    Button mTermsButton;

    /**
     * Shared by every step of the Facebook flow: the indefinite "Connecting" message shown first
     * is later dismissed, replaced or rewritten by the callbacks.
     */
    private Snackbar snackbar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_starter, container, false);

        // Fills the @Bind fields from rootView; the listener setup below dereferences them, so
        // this must come first.
        ButterKnife.bind(this, rootView);

        // The host is cast to LoginActivity on each click, so any other host throws
        // ClassCastException here.
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LoginActivity)getActivity()).launchFragment(new AuthenticationFragment());
            }
        });

        mSignUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LoginActivity)getActivity()).launchFragment(new SignUpFragment());
            }
        });

        mFacebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginWithFacebook();
            }
        });

        mTermsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the terms page to whichever app handles an ACTION_VIEW intent for a web
                // URL.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://shop.example/terms")));
            }
        });

        return rootView;
    }

    /**
     * Login with Facebook account
     */
    private void loginWithFacebook(){
        // Indefinite so it stays up through the Facebook, Firebase and database round trips;
        // mLoginButton only serves as the anchor view Snackbar uses to find a parent.
        snackbar = Snackbar.make(mLoginButton, "Connecting with Facebook...", Snackbar.LENGTH_INDEFINITE);
        snackbar.show();

        // Read permissions requested from Facebook; the email later feeds the new User record.
        ArrayList<String> permissions = new ArrayList<>();
        permissions.add("email");
        permissions.add("public_profile");

        // Must exist before logInWithReadPermissions, so that onActivityResult can route the
        // result to the callback registered on it.
        callbackManager = CallbackManager.Factory.create();

        LoginManager loginManager = LoginManager.getInstance();

        // LoginManager is a shared instance, and the callback is registered against this attempt's
        // CallbackManager.
        loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                handleFacebookAccessToken(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                snackbar.dismiss();
                snackbar = Snackbar.make(mLoginButton, "Login with Facebook cancelled.", Snackbar.LENGTH_LONG);
                snackbar.show();
            }

            @Override
            public void onError(FacebookException error) {
                Log.e(TAG, error.toString(), error);
                snackbar.dismiss();
                snackbar = Snackbar.make(mLoginButton, "Login with Facebook failed, " + error.toString(), Snackbar.LENGTH_LONG);
                snackbar.show();
            }
        });

        // Started from the fragment, so the login result is delivered to this fragment's
        // onActivityResult.
        loginManager.logInWithReadPermissions(this, permissions);
    }

    /**
     * Handle Facebook access token
     * Signs in to Firebase with the Facebook credential
     */
    private void handleFacebookAccessToken(AccessToken accessToken){
        // Wraps the Facebook token string as a Firebase credential for signInWithCredential.
        AuthCredential authCredential = FacebookAuthProvider.getCredential(accessToken.getToken());

        FirebaseAuth.getInstance().signInWithCredential(authCredential)
                .addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                    @Override
                    public void onSuccess(AuthResult authResult) {
                        handleFirebaseAuthResult(authResult);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception e) {
                                                // Reuses the still-showing "Connecting" snackbar and
                                                // turns it into a timed error message, rather than
                                                // making a new one.
                                                snackbar.setDuration(Snackbar.LENGTH_LONG);
                                                snackbar.setText("Login failed: " + e.getMessage());
                                                snackbar.show();
                                            }
                                        });
    }

    /**
     * Handle Firebase authentication result from logging in with Facebook account
     */
    private void handleFirebaseAuthResult(AuthResult authResult){
        if(authResult.getUser() != null){
            Log.d(TAG, "handleFirebaseAuthResult successful");

            final FirebaseUser firebaseUser = authResult.getUser();

            // Expects at least two provider entries and reads the uid at index 1; with fewer
            // entries get(1) throws IndexOutOfBoundsException.
            String facebookUrl = firebaseUser.getProviderData().get(1).getUid();
            // Keeps the text after the last slash, so "a/b/123" gives "123"; a value with no slash
            // is kept whole, because lastIndexOf returns -1 and substring(0) is taken.
            final String facebookId = facebookUrl.substring(facebookUrl.lastIndexOf("/") + 1);

            // A value at this path means the Facebook id is already mapped to an account; a single
            // read decides between sign-up and entering the app.
            DatabaseReference mappingReference = FirebaseDatabase.getInstance().getReference("additional/mapping/facebook/" + facebookId);
            mappingReference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if(dataSnapshot.getValue() == null){
                        //Account doesn't exist, allow user to sign up

                        //These details will be sent to database during sign up
                        String fullName = firebaseUser.getDisplayName();
                        // Splits at the first space, so "Ana Maria Silva" gives first name "Ana"
                        // and surname "Maria Silva".
                        int spaceIndex = fullName.indexOf(" ");
                        //A name without a space is used whole as the first name
                        String firstName = spaceIndex < 0 ? fullName.trim() : fullName.substring(0, spaceIndex).trim();
                        String surname = spaceIndex < 0 ? "" : fullName.substring(spaceIndex, fullName.length()).trim();
                        String photoUrl = "https://graph.facebook.com/" + facebookId + "/picture?type=large";

                        DatabaseReference userReference = FirebaseDatabase.getInstance().getReference("users/" + firebaseUser.getUid());
                        // Writes the profile under users/<Firebase uid> right away, with empty
                        // strings for the two remaining User arguments.
                        userReference.setValue(new User(firstName, surname, fullName, firebaseUser.getEmail(), "", "", photoUrl));

                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        // commit() writes synchronously, so the id is already stored when
                        // SignUpFragment is launched below.
                        preferences.edit().putString("tempFacebookId", facebookId).commit();

                        if(snackbar != null){
                            snackbar.dismiss();
                        }

                        ((LoginActivity)getActivity()).launchFragment(new SignUpFragment());
                    }
                    else{
                        //Account exists, start main activity

                        if(snackbar != null){
                            snackbar.dismiss();
                        }

                        ((LoginActivity)getActivity()).startApplication();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // Logs the database error message before reporting it.
                    Log.e(TAG, databaseError.getMessage());
                    // Ends the indefinite "Connecting" snackbar with the failure, as a failed
                    // sign-in does.
                    snackbar.setDuration(Snackbar.LENGTH_LONG);
                    snackbar.setText("Login failed: " + databaseError.getMessage());
                    snackbar.show();
                }
            });
        }
        else{
            // Reached when the result carries no user; the progress snackbar is replaced with a
            // timed failure message.
            Log.e(TAG, "handleFirebaseAuthResult failed");

            snackbar.dismiss();
            snackbar = Snackbar.make(mLoginButton, "Login with Facebook failed", Snackbar.LENGTH_LONG);
            snackbar.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards the Facebook login activity result so the registered FacebookCallback receives
        // it. A fragment made anew (or one not yet asked to log in) has no callbackManager.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}
