/*
 * Collects a new user's name, surname, email, password, gender and profile picture, checks them,
 * and then moves on to a PhoneNumberFragment. onCreateView binds the views and wires listeners for
 * the picture picker, the gender dialog, the two password show toggles and the sign-up button.
 * When a Firebase user is already signed in, it also prefills fields from that user's database
 * record. A picked picture and the validated details are written to the default SharedPreferences
 * under temp keys, while the password travels only in the next fragment's arguments. The host
 * activity must be a LoginActivity, because toolbar setup and navigation cast to it.
 */
package com.FenbeTia.FenbeTia_android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.FenbeTia.FenbeTia_android.LoginActivity;
import com.FenbeTia.FenbeTia_android.R;
import com.FenbeTia.FenbeTia_android.models.User;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.rengwuxian.materialedittext.MaterialEditText;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SignUpFragment extends Fragment {

    /**
     * Request code passed with the picker intent; onActivityResult acts only on results carrying
     * it.
     */
    private static final int REQUEST_IMAGE_PICKER = 10;

    private static final String ARG_USER_ID = "userId";

    private static MaterialEditText mDobField;

    @Bind(R.id.toolbar)
    Toolbar mToolbar;

    @Bind(R.id.sign_up_profile_picture)
    CircleImageView mProfilePictureImageView;

    @Bind(R.id.sign_up_edit_profile_picture_fab)
    FloatingActionButton mEditProfilePictureFab;

    @Bind(R.id.sign_up_signup_button)
    Button mSignUpButton;

    @Bind(R.id.sign_up_name_field)
    MaterialEditText mNameField;

    @Bind(R.id.sign_up_surname_field)
    MaterialEditText mSurnameField;

    @Bind(R.id.sign_up_email_field)
    MaterialEditText mEmailField;

    @Bind(R.id.sign_up_password_field)
    MaterialEditText mPasswordField;

    @Bind(R.id.sign_up_password_repeat_field)
    MaterialEditText mPasswordRepeatField;

    @Bind(R.id.sign_up_gender_field)
    MaterialEditText mGenderField;

    @Bind(R.id.sign_up_password_show_button)
    TextView mPasswordShowButton;

    @Bind(R.id.sign_up_password_repeat_show_button)
    TextView mPasswordRepeatShowButton;

    /**
     * Null until a gender is picked in the dialog, then the chosen item upper-cased, e.g. "Female"
     * becomes "FEMALE"; signUp rejects the form while it is null.
     */
    private String mGender = null;
    /**
     * Each flag records whether its password field currently shows plain text, flipped by its own
     * show button.
     */
    private boolean mPasswordShown = false;
    private boolean mPasswordRepeatShown = false;
    /**
     * True only after the picked picture's data was committed successfully under tempImageData.
     */
    private boolean mProfilePictureSet = false;

    private SharedPreferences mPreferences;
    /**
     * One editor is reused for every write in this fragment, and each put is followed by its own
     * commit, which writes synchronously.
     */
    private SharedPreferences.Editor mEditor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sign_up, container, false);
        ButterKnife.bind(this, rootView);

        // Set before any listener is wired, because the gender dialog callback reads these
        // preferences.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mEditor = mPreferences.edit();

        setupToolbar();

        mEditProfilePictureFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchImagePicker();
            }
        });

        // Focus opens the dialog at once, because the first tap on the field gives it focus rather
        // than a click. While focused, a click listener lets a second tap reopen it, and losing
        // focus removes that listener again.
        mGenderField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    launchGenderPicker();
                    mGenderField.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            launchGenderPicker();
                        }
                    });
                } else {
                    mGenderField.setOnClickListener(null);
                }
            }
        });

        mPasswordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The show button is only visible while its field has focus.
                mPasswordShowButton.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
            }
        });

        mPasswordRepeatField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mPasswordRepeatShowButton.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
            }
        });

        mPasswordShowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPasswordShown = !mPasswordShown;
                mPasswordShowButton.setText(mPasswordShown ? "Hide" : "Show");
                // Plain TYPE_CLASS_TEXT shows the characters, and adding
                // TYPE_TEXT_VARIATION_PASSWORD masks them again.
                mPasswordField.setInputType(mPasswordShown ? InputType.TYPE_CLASS_TEXT :
                        InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                // Places the cursor after the last character once the input type has changed.
                mPasswordField.setSelection(mPasswordField.getText().toString().length());
            }
        });

        mPasswordRepeatShowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPasswordRepeatShown = !mPasswordRepeatShown;
                mPasswordRepeatShowButton.setText(mPasswordRepeatShown ? "Hide" : "Show");
                mPasswordRepeatField.setInputType(mPasswordRepeatShown ? InputType.TYPE_CLASS_TEXT :
                        InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                mPasswordRepeatField.setSelection(mPasswordRepeatField.getText().toString().length());
            }
        });

        mSignUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signUp();
            }
        });

        // Signed-in users get their existing email, names and picture filled in asynchronously
        // after the view is returned.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            getUserData();
        }

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Pops the back stack to go back a screen; the call still falls through to super,
                // whose result is returned.
                getActivity().getSupportFragmentManager().popBackStack();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks and results for other request codes are ignored.
        if (requestCode == REQUEST_IMAGE_PICKER && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            try {
                // A URI that cannot be opened throws a FileNotFoundException, which is an
                // IOException, and is logged below.
                InputStream inputStream = getActivity().getContentResolver().openInputStream(uri);
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                // An item that is no picture decodes to null and leaves the picture unset.
                if (bitmap == null) {
                    return;
                }

                mProfilePictureImageView.setImageBitmap(bitmap);

                ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
                // The picture is re-encoded as JPEG at quality 75 whatever its source format, then
                // Base64-encoded with DEFAULT flags, which break the text into lines.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, byteOutputStream);

                // The flag takes commit's return value, so a failed write leaves the picture
                // counted as unset even though it is displayed.
                mProfilePictureSet = mEditor.putString("tempImageData",
                        Base64.encodeToString(byteOutputStream.toByteArray(), Base64.DEFAULT)).commit();

            } catch (IOException e) {
                // On failure the displayed picture and mProfilePictureSet keep their previous
                // state.
                Log.e(getClass().getSimpleName(), e.getMessage(), e);
            }
        }
    }

    private void setupToolbar() {
        // Without this the fragment's onOptionsItemSelected would not receive the toolbar's home
        // button.
        setHasOptionsMenu(true);

        // General setup
        ((LoginActivity) getActivity()).setSupportActionBar(mToolbar);
        ((LoginActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((LoginActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);

    }

    private void getUserData() {
        // The record is read from the path users/ followed by the current user's uid.
        final DatabaseReference userReference = FirebaseDatabase.getInstance()
                .getReference("users/" + FirebaseAuth.getInstance().getCurrentUser().getUid());
        // Reads the record once; later changes in the database do not update the form.
        userReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                User user = dataSnapshot.getValue(User.class);
                // The picture is loaded only for a non-null, non-empty URL, so the layout's image
                // otherwise stays.
                if (user.getImage_url() != null && !user.getImage_url().isEmpty()) {
                    Glide.with(getActivity()).load(user.getImage_url()).into(mProfilePictureImageView);
                }
                mEmailField.setText(user.getEmail());
                mNameField.setText(user.getFirst_name());
                mSurnameField.setText(user.getLast_name());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Ignored
            }
        });
    }

    private void signUp() {

        // Get all user info.

        String email = mEmailField.getText().toString().trim().toLowerCase();
        // Passwords are trimmed too, so leading and trailing spaces are dropped before the length
        // and match checks.
        String password = mPasswordField.getText().toString().trim();
        String passwordRepeat = mPasswordRepeatField.getText().toString().trim();
        String name = mNameField.getText().toString().trim();
        String surname = mSurnameField.getText().toString().trim();

        boolean isValid = true;

        // Every check runs even after one fails, so all field errors show at once; isValid can
        // only go from true to false.
        if (email.isEmpty()) {
            isValid = false;
            mEmailField.setError("Email is required");
        }
        // The format check runs only for a non-empty email, so an empty field shows just the
        // required message.
        if (!email.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            isValid = false;
            mEmailField.setError("Invalid email");
        }
        // An empty password fails here with the length message, and a value such as " abc12 "
        // trims to 5 characters and fails too.
        if (password.length() < 6) {
            isValid = false;
            mPasswordField.setError("Password must at least be 6 characters long");
        }
        if (passwordRepeat.isEmpty()) {
            isValid = false;
            mPasswordRepeatField.setError("Repeated password is required");
        }
        // Mismatch is reported only when both fields are non-empty, so an empty repeat keeps its
        // required message.
        if (!password.isEmpty() && !passwordRepeat.isEmpty() && !password.equals(passwordRepeat)) {
            isValid = false;
            mPasswordRepeatField.setError("Passwords do not match");
        }
        if (name.isEmpty()) {
            isValid = false;
            mNameField.setError("First name is required");
        }
        if (surname.isEmpty()) {
            isValid = false;
            mSurnameField.setError("Surname is required");
        }

        if (mGender == null) {
            isValid = false;
            mGenderField.setError("Gender is required");
        }
        // The picture is required only when no user is signed in; a signed-in user may continue
        // without picking one.
        if (!mProfilePictureSet && FirebaseAuth.getInstance().getCurrentUser() == null) {
            isValid = false;
            Snackbar.make(mProfilePictureImageView, "Profile picture is required", Snackbar.LENGTH_LONG).show();
        }

        if (isValid) {

            mEditor.putString("tempFirstName", name).commit();
            mEditor.putString("tempLastName", surname).commit();
            // The full name is the trimmed first name and surname joined by one space, e.g. "Ana"
            // and "Ruiz" give "Ana Ruiz".
            mEditor.putString("tempFullName", name + " " + surname).commit();
            mEditor.putString("tempEmail", email).commit();
            mEditor.putString("tempGender", mGender).commit();
            // The password goes on in the phone step's arguments, not in the preferences on disk.
            Bundle arguments = new Bundle();
            // The key is the PhoneNumberFragment's own constant, so that fragment can find the
            // password in its arguments.
            arguments.putString(PhoneNumberFragment.ARG_PASSWORD, password);
            PhoneNumberFragment phoneNumberFragment = new PhoneNumberFragment();
            phoneNumberFragment.setArguments(arguments);

            ((LoginActivity) getActivity()).launchFragment(phoneNumberFragment);
        }
    }

    private void launchImagePicker() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_IMAGE_PICKER);
    }

    private void launchGenderPicker() {
        new MaterialDialog.Builder(getActivity())
                .title("Gender")
                .items("Male", "Female")
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // The field shows the item as listed, while mGender holds it upper-cased,
                        // "MALE" or "FEMALE".
                        mGender = text.toString().toUpperCase().trim();
                        mGenderField.setText(text.toString().trim());
                        // A gender placeholder replaces the picture only when no picked image is
                        // stored and no user is signed in. which is 0 for "Male" and 1 for
                        // "Female", following the item order.
                        if (mPreferences.getString("tempImageData", "").isEmpty() &&
                                FirebaseAuth.getInstance().getCurrentUser() == null) {
                            mProfilePictureImageView.setImageResource(which == 0 ?
                                    R.drawable.male_placeholder : R.drawable.female_placeholder);
                        }
                    }
                })
                .build()
                .show();
    }
}
