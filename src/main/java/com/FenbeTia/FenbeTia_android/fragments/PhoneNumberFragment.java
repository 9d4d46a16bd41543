/*
 * Drives a two-stage screen: a request layout collects a prefix and number, which are joined,
 * formatted to E.164 and sent to an SMS verification; then a verify layout takes one character per
 * box and submits the code once all four boxes are filled. A successful check leads to
 * onUserVerified, which either updates the signed-in Firebase user's record or creates a new
 * account, then may upload a profile image before asking LoginActivity to start the app. The
 * verify button's click listener is removed while a request runs and restored on failure or
 * resend. mSnackbar and mVerificationSnackbar carry progress messages across the asynchronous
 * callbacks.
 */
package com.FenbeTia.FenbeTia_android.fragments;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.FenbeTia.FenbeTia_android.LoginActivity;
import com.FenbeTia.FenbeTia_android.R;
import com.FenbeTia.FenbeTia_android.models.User;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.sinch.verification.Config;
import com.sinch.verification.PhoneNumberUtils;
import com.sinch.verification.SinchVerification;
import com.sinch.verification.Verification;
import com.sinch.verification.VerificationListener;

/**
 * Runs the phone step of sign-up: it takes a prefix and number, sends an SMS code, and reads the
 * four-digit code. After verification it saves the user from the "temp" keys in default shared
 * preferences and the password from its arguments (ARG_PASSWORD). The host must implement
 * OnFragmentInteractionListener and must be a LoginActivity, because it is cast to one to start the
 * app.
 */
public class PhoneNumberFragment extends Fragment {
    /**
     * onUserVerified reads this key through getArguments(), so arguments must be set before the
     * code is verified.
     */
    public static final String ARG_PASSWORD = "password";
    private final String TAG = getClass().getSimpleName();
    /**
     * The four code boxes are wired by setupVerificationFields and read in order by
     * getCodeFromFields.
     */
    @Bind({R.id.phone_number_verify_box_1})
    MaterialEditText mCodeEditText1;
    @Bind({R.id.phone_number_verify_box_2})
    MaterialEditText mCodeEditText2;
    @Bind({R.id.phone_number_verify_box_3})
    MaterialEditText mCodeEditText3;
    @Bind({R.id.phone_number_verify_box_4})
    MaterialEditText mCodeEditText4;
    /**
     * Set in onAttach and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;
    @Bind({R.id.phone_number_number_field})
    MaterialEditText mNumberEditText;
    @Bind({R.id.phone_number_prefix_field})
    MaterialEditText mPrefixEditText;
    @Bind({R.id.phone_number_request_layout})
    LinearLayout mRequestLayout;
    @Bind({R.id.phone_number_resend_code_button})
    Button mResendButton;
    @Bind({R.id.phoneNumberScrollView})
    ScrollView mScrollView;
    /**
     * Sign-up progress snackbar; failure paths replace it with a short one, so each callback
     * dismisses whichever instance is current.
     */
    private Snackbar mSnackbar;
    @Bind({R.id.toolbar})
    Toolbar mToolbar;
    /**
     * Set by verifyNumber; moveToNextEditText calls verify on it, so a request must have been
     * started before all four boxes are filled.
     */
    private Verification mVerification;
    /**
     * Checks both fields before returning, so every empty field shows its error at once, not only
     * the first one.
     */
    private View.OnClickListener mVerifyOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            boolean isVerified = true;
            if (mPrefixEditText.getText().length() <= 0) {
                isVerified = false;
                mPrefixEditText.setError("Prefix is required");
            }
            if (mNumberEditText.getText().length() <= 0) {
                isVerified = false;
                mNumberEditText.setError("Number is required");
            }
            if (isVerified) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // Only the number without its prefix is stored, and onUserVerified later saves it
                // as the mobile number; commit writes it before verification starts.
                preferences.edit().putString("tempMobileNumber", mNumberEditText.getText().toString().trim()).commit();
                String prefix = mPrefixEditText.getText().toString().trim();
                // Example: prefix "+44" and number "7700900123" join to "+447700900123" before
                // formatting.
                String completeNumber = prefix.concat(mNumberEditText.getText().toString().trim()).trim();
                // The activity's default country ISO is passed as the region used for formatting.
                String formattedNumber = PhoneNumberUtils.formatNumberToE164(completeNumber, PhoneNumberUtils.getDefaultCountryIso(getActivity()));
                verifyNumber(formattedNumber);
            }
        }
    };
    /**
     * Null until the first code submission, hence the null checks before dismiss in the failure
     * callbacks.
     */
    private Snackbar mVerificationSnackbar;
    @Bind({R.id.phone_number_verify_button})
    Button mVerifyButton;
    @Bind({R.id.phone_number_verify_layout})
    LinearLayout mVerifyLayout;

    /**
     * Has no methods; onAttach uses it only to check the type of the host.
     */
    public interface OnFragmentInteractionListener {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, since the fragment manager adds the returned view to
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_phone_number, container, false);
        // Binding has to come first, because setupToolbar and setupVerificationFields use the
        // bound fields.
        ButterKnife.bind(this, rootView);
        setupToolbar();
        setupVerificationFields();
        // A tap and a gain of focus both scroll the scroll view down, using its own bottom
        // coordinate as the offset.
        this.mNumberEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mScrollView.scrollTo(0, mScrollView.getBottom());
            }
        });
        this.mNumberEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    mScrollView.scrollTo(0, mScrollView.getBottom());
                }
            }
        });
        // Starts with the shared listener. verifyNumber removes it while a request runs, and the
        // failure callbacks and resend put it back.
        this.mVerifyButton.setOnClickListener(this.mVerifyOnClickListener);
        // Resend only returns to the request layout and re-arms the button; the next tap on verify
        // starts a fresh request with a new Verification.
        this.mResendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showVerificationLayout(false);
                mVerifyButton.setText("Verify");
                mVerifyButton.setOnClickListener(mVerifyOnClickListener);
            }
        });
        return rootView;
    }

    /**
     * The home item pops the back stack, but the result is still whatever the superclass returns.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().getSupportFragmentManager().popBackStack();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            this.mListener = (OnFragmentInteractionListener) context;
            return;
        }
        throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.mListener = null;
    }

    /**
     * The listener is set on the whole toolbar view, so a tap anywhere on it pops the back stack,
     * not just a tap on the icon.
     */
    private void setupToolbar() {
        this.mToolbar.setNavigationIcon(R.drawable.ic_arrow_left_black_24dp);
        this.mToolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    private void setupVerification() {
    }

    /**
     * Takes one of two paths. With a current Firebase user, it writes profile fields to that
     * user's record and starts the app at once. Otherwise it creates an email/password account and
     * continues in async callbacks.
     */
    private void onUserVerified() {
        // The snackbar stays until one of the exit paths dismisses it.
        this.mSnackbar = Snackbar.make(this.mToolbar, "Signing up...", Snackbar.LENGTH_INDEFINITE);
        this.mSnackbar.show();
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Each temp key falls back to an empty string when absent, so a missing value is saved as
        // empty instead of failing.
        final User user = new User(preferences.getString("tempFirstName", ""), preferences.getString("tempLastName", ""), preferences.getString("tempFullName", ""), preferences.getString("tempEmail", ""), preferences.getString("tempGender", ""), preferences.getString("tempMobileNumber", ""), preferences.getString("", ""));
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            // Fields are written one by one instead of with setValue(user), so other children
            // already under the record are left as they are.
            DatabaseReference userReference = FirebaseDatabase.getInstance().getReference("users/" + FirebaseAuth.getInstance().getCurrentUser().getUid());
            userReference.child("first_name").setValue(user.getFirst_name());
            userReference.child("last_name").setValue(user.getLast_name());
            userReference.child("full_name").setValue(user.getFull_name());
            userReference.child("gender").setValue(user.getGender());
            userReference.child("mobile_number").setValue(user.getMobile_number());
            // The email is written and changed in Auth only when it is non-empty and differs from
            // the current auth email; the null check comes first so equals cannot throw.
            if (user.getEmail() != null && !user.getEmail().equals(FirebaseAuth.getInstance().getCurrentUser().getEmail()) && !user.getEmail().isEmpty()) {
                userReference.child("email").setValue(user.getEmail());
                FirebaseAuth.getInstance().getCurrentUser().updateEmail(user.getEmail());
            }
            // No listener waits on this call or the writes above, so the app starts right after
            // they are issued.
            FirebaseAuth.getInstance().getCurrentUser().updatePassword(getArguments().getString(ARG_PASSWORD));
            String facebookId = preferences.getString("tempFacebookId", "");
            // A non-empty Facebook id gets a mapping entry from that id to the current uid.
            if (!facebookId.isEmpty()) {
                FirebaseDatabase.getInstance().getReference("additional/mapping/facebook/" + facebookId).child("uid").setValue(FirebaseAuth.getInstance().getCurrentUser().getUid());
            }
            // clear removes every key in default preferences, not only the temp ones.
            preferences.edit().clear().commit();
            this.mSnackbar.dismiss();
            ((LoginActivity) getActivity()).startApplication();
            return;
        }
        // The listeners below run later, after this method has returned, using the final
        // preferences and user captured here.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(user.getEmail(), getArguments().getString(ARG_PASSWORD)).addOnSuccessListener(new OnSuccessListener<AuthResult>() {
            @Override
            public void onSuccess(AuthResult authResult) {
                // The record is new here, so the whole User object is written in one call.
                DatabaseReference userReference = FirebaseDatabase.getInstance().getReference("users").child(authResult.getUser().getUid());
                userReference.setValue(user);
                // With an image, the app starts only after the upload ends. Without one, it
                // starts right away.
                if (!preferences.getString("tempImageData", "").isEmpty()) {
                    // The data is read before the clear below, so clearing cannot affect the upload.
                    byte[] imageData = Base64.decode(preferences.getString("tempImageData", ""), Base64.DEFAULT);
                    // From here uploadImage takes over dismissing mSnackbar and starting the app.
                    uploadImage(imageData);
                } else {
                    mSnackbar.dismiss();
                    // The user may have left this screen while the account was made.
                    if (getActivity() != null) {
                        ((LoginActivity) getActivity()).startApplication();
                    }
                }
                // Runs right after the upload is started, not after it finishes.
                preferences.edit().clear().commit();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Dismissal comes before the activity check, so the indefinite snackbar is hidden
                // on both branches.
                mSnackbar.dismiss();
                if (getActivity() == null) {
                    return;
                }
                // The user stays on this screen.
                mSnackbar = Snackbar.make(mToolbar, "Signup failed", Snackbar.LENGTH_LONG);
                mSnackbar.show();
            }
        });
    }

    /**
     * Changes the text of the sign-up snackbar, so mSnackbar must be showing when this is called.
     */
    private void uploadImage(byte[] imageData) {
        this.mSnackbar.setText("Uploading profile picture...");
        // The path uses the current user's uid; on the new-account path this is the account just
        // created, which Firebase signs in on creation.
        StorageReference imageReference = FirebaseStorage.getInstance().getReference("users_profile_images/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/profile.jpg");
        imageReference.putBytes(imageData).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                // Both callbacks dismiss the progress snackbar before checking that the activity
                // is still there.
                DatabaseReference userReference = FirebaseDatabase.getInstance().getReference("users/" + FirebaseAuth.getInstance().getCurrentUser().getUid());
                // The app starts only after image_url is set. On failure below, the account exists
                // without a picture and the app starts all the same.
                userReference.child("image_url").setValue(taskSnapshot.getMetadata().getDownloadUrl().toString());
                mSnackbar.dismiss();
                // The user may have left this screen while the upload ran.
                if (getActivity() != null) {
                    ((LoginActivity) getActivity()).startApplication();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                mSnackbar.dismiss();
                if (getActivity() == null) {
                    return;
                }
                // The short error snackbar replaces the dismissed progress one in mSnackbar before
                // the app starts.
                mSnackbar = Snackbar.make(mToolbar, "Failed to upload profile picture", Snackbar.LENGTH_LONG);
                mSnackbar.show();
                ((LoginActivity) getActivity()).startApplication();
            }
        });
    }

    /**
     * Asks for the receive-SMS permission through Dexter and calls verifyNumber only when it is
     * granted. A denial shows a dialog pointing to Settings. The rationale dialog either continues
     * or cancels the request through the token.
     */
    private void requestPermissionsAndVerifyNumber(final String number) {
        Dexter.checkPermission(new PermissionListener() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
                verifyNumber(number);
            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) {
                new MaterialDialog.Builder(getActivity()).title("Permissions").content("The receive SMS permission which is required in order to verify your phone number has been denied. Please re-enable it from the Settings menu.").positiveText("Dismiss").positiveColorRes(R.color.colorPrimary).build().show();
            }

            @Override
            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, final PermissionToken token) {
                new MaterialDialog.Builder(getActivity()).title("Permissions").content("The receive SMS permission is required in order to verify your phone number.").positiveText("Grant").negativeText("Cancel").positiveColorRes(R.color.colorPrimary).negativeColorRes(R.color.colorTextMediumGrey).callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        // Each dialog button must tell the token whether to go on, or Dexter's
                        // request is left pending.
                        token.continuePermissionRequest();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        token.cancelPermissionRequest();
                    }
                }).build().show();
            }
        }, Manifest.permission.RECEIVE_SMS);
    }

    /**
     * Removing the button's listener stops repeated taps from starting overlapping verifications
     * until a callback re-arms it.
     */
    private void verifyNumber(String number) {
        this.mVerifyButton.setText("Verifying...");
        this.mVerifyButton.setOnClickListener(null);
        Config config = SinchVerification.config().context(getActivity()).applicationKey("SINCH_APPLICATION_KEY").build();
        VerificationListener verificationListener = new VerificationListener() {
            @Override
            public void onInitiated() {
                Log.d(TAG, "Initialized!");
                // The code-entry layout appears only once the SMS request has been initiated.
                showVerificationLayout(true);
            }

            @Override
            public void onInitiationFailed(Exception exception) {
                Log.e(TAG, "Verification initialization failed: " + exception.getMessage());
                // On this failure the request layout stays and the button is re-armed; the only
                // message is the log line.
                if (mVerificationSnackbar != null) {
                    mVerificationSnackbar.dismiss();
                }
                mVerifyButton.setText("Verify");
                mVerifyButton.setOnClickListener(mVerifyOnClickListener);
            }

            @Override
            public void onVerified() {
                Log.d(TAG, "Verified!");
                // The user may have left this screen while the code was checked.
                if (getActivity() != null) {
                    onUserVerified();
                }
            }

            @Override
            public void onVerificationFailed(Exception exception) {
                Log.e(TAG, "Verification failed: " + exception.getMessage());
                if (mVerificationSnackbar != null) {
                    mVerificationSnackbar.dismiss();
                }
                // The exception message is appended to the text the user sees.
                mVerificationSnackbar = Snackbar.make(mToolbar, "Verification failed, " + exception.getMessage(), Snackbar.LENGTH_LONG);
                mVerificationSnackbar.show();
                mVerifyButton.setText("Verify");
                mVerifyButton.setOnClickListener(mVerifyOnClickListener);
            }
        };
        // Replaces any earlier Verification, so later code checks go to the newest request.
        this.mVerification = SinchVerification.createSmsVerification(config, number, verificationListener);
        this.mVerification.initiate();
    }

    /**
     * One watcher is shared by all four boxes, so any box's input runs the same focus-and-submit
     * check.
     */
    private void setupVerificationFields() {
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // count is the number of characters inserted; a deletion gives 0, so it neither
                // moves focus nor submits.
                if (count > 0) {
                    moveToNextEditText();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        };
        this.mCodeEditText1.addTextChangedListener(textWatcher);
        this.mCodeEditText2.addTextChangedListener(textWatcher);
        this.mCodeEditText3.addTextChangedListener(textWatcher);
        this.mCodeEditText4.addTextChangedListener(textWatcher);
    }

    // Focuses the first empty code box; once all boxes are filled, submits the code.
    private void moveToNextEditText() {
        // Stays true only if the loop finds no empty box.
        boolean isCodeEntered = true;
        MaterialEditText[] edits = {this.mCodeEditText1, this.mCodeEditText2, this.mCodeEditText3, this.mCodeEditText4};
        int length = edits.length;
        int i = 0;
        while (true) {
            if (i >= length) {
                break;
            }
            MaterialEditText edit = edits[i];
            // Example: boxes "1", "", "3", "" put focus on box 2 and send nothing, even when box 4
            // was the one just typed in.
            if (edit.length() == 0) {
                edit.requestFocus();
                isCodeEntered = false;
                break;
            }
            i++;
        }
        // Lengths are checked rather than the change itself, so any insertion while all boxes hold
        // text submits again.
        if (isCodeEntered) {
            this.mVerificationSnackbar = Snackbar.make(this.mToolbar, "Verifying...", Snackbar.LENGTH_INDEFINITE);
            this.mVerificationSnackbar.show();
            this.mVerification.verify(getCodeFromFields());
        }
    }

    /**
     * Joins the boxes in order 1 to 4 with no checks: "4", "2", "0", "7" give "4207", and a box
     * with several characters adds all of them.
     */
    private String getCodeFromFields() {
        MaterialEditText[] edits = {this.mCodeEditText1, this.mCodeEditText2, this.mCodeEditText3, this.mCodeEditText4};
        StringBuilder builder = new StringBuilder();
        for (MaterialEditText edit : edits) {
            builder.append(edit.getText().toString());
        }
        return builder.toString();
    }

    private void showVerificationLayout(boolean showVerificationLayout) {
        // Focus goes to the first field of the layout being shown.
        if (showVerificationLayout) {
            this.mCodeEditText1.requestFocus();
        } else {
            this.mNumberEditText.requestFocus();
        }
        // Exactly one of the two layouts shows at a time.
        this.mRequestLayout.setVisibility(showVerificationLayout ? View.GONE : View.VISIBLE);
        this.mVerifyLayout.setVisibility(showVerificationLayout ? View.VISIBLE : View.GONE);
    }
}
