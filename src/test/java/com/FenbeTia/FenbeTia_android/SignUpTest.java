/*
 * Exercises account creation from the login activity: the e-mail form with its picture and gender,
 * the phone step that sends and checks a four-digit code, and sign-in through Facebook.
 * toPhoneStep fills the form and reaches the phone fragment, and requestCode and enterCode then
 * drive that fragment. sentCode reads the code from the newest log line under the verification
 * tag, since no SMS arrives under test. Results are read from the test database, from
 * FirebaseAuth's current user and from the activity Robolectric records as started next. Facebook
 * replies are built as result Intents carrying LoginManager extras and handed back to the waiting
 * activity.
 */
package com.FenbeTia.FenbeTia_android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.FenbeTia.FenbeTia_android.fragments.PhoneNumberFragment;
import com.FenbeTia.FenbeTia_android.fragments.SignUpFragment;
import com.facebook.login.LoginManager;
import com.google.firebase.auth.FirebaseAuth;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import de.hdodenhof.circleimageview.CircleImageView;

public class SignUpTest extends AppTest {

    @Test
    public void signUpWithPictureAndPhoneCreatesTheAccountAndStartsMain() throws IOException {
        LoginActivity login = toPhoneStep(startLogin());
        // The form's password must not be found among the default shared preferences while the
        // phone step waits.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(login).getAll().containsValue("secret1"));   // not on disk
        requestCode(login, "21234567");
        // A valid prefix and number reveal the layout holding the four code boxes.
        assertEquals(View.VISIBLE, view(login, R.id.phone_number_verify_layout).getVisibility());
        // The account exists only once the correct code is entered; before this there is no
        // current user.
        enterCode(login, sentCode());

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Map<?, ?> user = (Map<?, ?>) read("users/" + uid);
        assertEquals("Ann", user.get("first_name"));
        assertEquals("Lee", user.get("last_name"));
        // The form was given a mixed-case address; the record stores it in lower case.
        assertEquals("ann@example.com", user.get("email"));
        // The gender picked in the dialog as Female is stored upper-case as FEMALE.
        assertEquals("FEMALE", user.get("gender"));
        assertEquals("21234567", user.get("mobile_number"));
        // The picture upload ends up as a local file, so the stored URL's path must name a file
        // that exists.
        assertTrue(new File(Uri.parse((String) user.get("image_url")).getPath()).isFile());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void aFailedPictureUploadStillStartsMain() throws IOException {
        LoginActivity login = toPhoneStep(startLogin());
        // The path mirrors where uploads put profile pictures for the bucket named in the
        // resources. mkdirs creates only the parents, so the leaf can then be made a plain file.
        File pictures = new File(login.getFilesDir(), "storage/" + login.getString(R.string.google_storage_bucket) + "/users_profile_images");
        pictures.getParentFile().mkdirs();
        assertTrue(pictures.createNewFile());   // a file where the folder goes: the upload's write fails
        requestCode(login, "21234567");
        enterCode(login, sentCode());
        // The user record is still written even though the picture could not be stored.
        assertEquals("Ann", read("users/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/first_name"));
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void closingTheScreenWhileSigningUpCrashesNothing() throws IOException {
        // Two fresh activities are used. In the first run the screen closes while the code is
        // checked; in the second it closes after the account exists. Database and auth state carry
        // over between runs, and the final read uses the second run's account.
        for (boolean accountMade : new boolean[] {false, true}) {
            // setup() brings the activity to resumed, and the kept controller lets the test
            // destroy it mid-flow.
            ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
            LoginActivity login = toPhoneStep(screen.get());
            requestCode(login, "21234567");
            String code = sentCode();
            // Only three digits go through enterCode, whose idle would otherwise run the whole
            // check. The fourth box is set directly, so nothing has been processed when the screen
            // closes.
            enterCode(login, code.substring(0, 3));
            ((EditText) view(login, R.id.phone_number_verify_box_4)).setText(code.substring(3));
            // Closed while the code is checked, or once the account is made but before sign-up hears of it.
            while (accountMade && FirebaseAuth.getInstance().getCurrentUser() == null) shadowOf(Looper.getMainLooper()).runOneTask();
            // Pause, stop and destroy run in lifecycle order; idle then drains whatever callbacks
            // were still queued, and none may crash.
            screen.pause().stop().destroy();
            idle();
            // An account exists only in the run that waited for one before closing.
            assertEquals(accountMade, FirebaseAuth.getInstance().getCurrentUser() != null);
        }
        // The second run's account still gets its picture URL even though its screen was
        // destroyed.
        assertNotNull(read("users/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/image_url"));
    }

    @Test
    public void signUpFormNamesEveryMissingOrWrongField() {
        LoginActivity login = startLogin();
        // The first click opens the form from the starter screen; the second submits it empty.
        click(login, "Sign up");
        click(login, "Sign up");
        assertEquals("First name is required", error(login, R.id.sign_up_name_field));
        assertEquals("Surname is required", error(login, R.id.sign_up_surname_field));
        assertEquals("Email is required", error(login, R.id.sign_up_email_field));
        // An empty password reports the length rule rather than a required message.
        assertEquals("Password must at least be 6 characters long", error(login, R.id.sign_up_password_field));
        assertEquals("Repeated password is required", error(login, R.id.sign_up_password_repeat_field));
        assertEquals("Gender is required", error(login, R.id.sign_up_gender_field));
        // Only the missing picture is reported by snackbar; the other errors sit on their fields.
        assertEquals("Profile picture is required", snackbar(login));

        // An address with no dot after the @ is invalid, and differing repeats fail the match
        // check. The 7-character password passes the 6-character minimum, so its own error clears.
        type(login, R.id.sign_up_email_field, "ann@example");
        type(login, R.id.sign_up_password_field, "secret1");
        type(login, R.id.sign_up_password_repeat_field, "secret2");
        click(login, "Sign up");
        assertEquals("Invalid email", error(login, R.id.sign_up_email_field));
        assertEquals("Passwords do not match", error(login, R.id.sign_up_password_repeat_field));
        assertNull(error(login, R.id.sign_up_password_field));
        // While any error remains, the form stays on screen and the phone step is not reached.
        assertTrue(top(login) instanceof SignUpFragment);

        // Without a picture, the gender picked shows its placeholder.
        pickGender(login, "Male");
        assertEquals("Male", ((EditText) view(login, R.id.sign_up_gender_field)).getText().toString());
        // Read through the shadow's source resource id, the picture must come from the male
        // placeholder, matching the gender just picked.
        assertEquals(R.drawable.male_placeholder, shadowOf(((CircleImageView) view(login, R.id.sign_up_profile_picture)).getDrawable()).getCreatedFromResId());

        EditText password = view(login, R.id.sign_up_password_field);
        // Focus goes to the password field before Show is looked for, since the toggle belongs to
        // the focused field.
        password.requestFocus();
        click(login, "Show");
        // Showing the password drops the password variation and leaves plain text input.
        assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType());
        click(login, "Hide");
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
        // After Hide, the toggle's label is back to Show.
        assertNotNull(text(login, "Show"));
    }

    @Test
    public void phoneStepNeedsPrefixAndNumberRefusesAWrongCodeAndResends() throws IOException {
        LoginActivity login = toPhoneStep(startLogin());
        // Verify with both fields empty flags both fields and keeps the code boxes hidden.
        click(login, "Verify");
        assertEquals("Prefix is required", error(login, R.id.phone_number_prefix_field));
        assertEquals("Number is required", error(login, R.id.phone_number_number_field));
        assertEquals(View.GONE, view(login, R.id.phone_number_verify_layout).getVisibility());

        // A one-digit number is refused without revealing the code boxes.
        requestCode(login, "1");
        assertEquals(View.GONE, view(login, R.id.phone_number_verify_layout).getVisibility());
        requestCode(login, "21234567");
        String code = sentCode();
        // A wrong code is always entered: 0000, or 1111 when 0000 is the real code.
        enterCode(login, code.equals("0000") ? "1111" : "0000");
        assertEquals("Verification failed, wrong code", snackbar(login));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        // Resend returns to number entry with the fields still filled, so Verify alone sends a
        // second code. That code is the second log entry under the tag.
        click(login, "Resend code");
        assertEquals(View.VISIBLE, view(login, R.id.phone_number_request_layout).getVisibility());
        click(login, "Verify");
        assertEquals(View.VISIBLE, view(login, R.id.phone_number_verify_layout).getVisibility());
        assertEquals(2, ShadowLog.getLogsForTag("SinchVerification").size());
    }

    @Test
    public void newFacebookAccountGetsAPartialProfileAndSignsUpWithoutAPicture() {
        LoginActivity login = startLogin();
        // An OK result with a token and an unmapped Facebook id creates an account. The full name
        // is split at its first space: the first word becomes first_name and the rest last_name.
        facebook(login, Activity.RESULT_OK, "token-1", "1001");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Map<?, ?> user = (Map<?, ?>) read("users/" + uid);
        assertEquals("Carl", user.get("first_name"));
        assertEquals("van Dyke", user.get("last_name"));
        assertEquals("carl@example.com", user.get("email"));
        assertEquals("https://graph.facebook.com/1001/picture?type=large", user.get("image_url"));
        // The Facebook id is kept in default preferences under tempFacebookId for the steps that
        // follow.
        assertEquals("1001", PreferenceManager.getDefaultSharedPreferences(login).getString("tempFacebookId", null));
        assertTrue(top(login) instanceof SignUpFragment);
        assertEquals("Carl", ((EditText) view(login, R.id.sign_up_name_field)).getText().toString());
        // Nothing is started yet: a new Facebook user must first finish the form and the phone
        // step.
        assertNull(shadowOf(login).getNextStartedActivity());

        // Signed in through Facebook, no picture is asked for; the phone step completes the profile.
        type(login, R.id.sign_up_password_field, "secret1");
        type(login, R.id.sign_up_password_repeat_field, "secret1");
        pickGender(login, "Male");
        // No picture was picked, yet Sign up moves on to the phone step.
        click(login, "Sign up");
        requestCode(login, "21234567");
        enterCode(login, sentCode());
        // The phone step writes the mapping from Facebook id to uid that the next test relies on
        // to recognise a known account.
        assertEquals(uid, read("additional/mapping/facebook/1001/uid"));
        assertEquals("MALE", read("users/" + uid + "/gender"));
        assertEquals("21234567", read("users/" + uid + "/mobile_number"));
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        FirebaseAuth.getInstance().signOut();   // the password given is the account's
        FirebaseAuth.getInstance().signInWithEmailAndPassword("carl@example.com", "secret1");
        idle();
        assertEquals(uid, FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    @Test
    public void facebookLogInStartsMainForAKnownAccountAndReportsCancelAndError() {
        LoginActivity login = startLogin();
        // Cancel and a result code that is neither OK nor cancel give different snackbars, and
        // neither signs anyone in.
        facebook(login, Activity.RESULT_CANCELED, null, null);
        assertEquals("Login with Facebook cancelled.", snackbar(login));
        facebook(login, Activity.RESULT_FIRST_USER, null, null);
        assertTrue(snackbar(login).startsWith("Login with Facebook failed, "));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        // With this Facebook id already mapped, login goes straight to main and writes no users
        // record for the signed-in uid.
        write("additional/mapping/facebook/1002/uid", "someone");
        facebook(login, Activity.RESULT_OK, "token-2", "1002");
        assertNull(read("users/" + FirebaseAuth.getInstance().getCurrentUser().getUid()));
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());

        FirebaseAuth.getInstance().signOut();   // another Facebook id with the same e-mail: Firebase refuses, said for LENGTH_LONG
        // A new login screen is needed because the previous one is finishing.
        login = startLogin();
        facebook(login, Activity.RESULT_OK, "token-3", "1003");
        wait(2000);
        assertEquals("Login failed: An account already uses this Facebook account's email address; sign in to it and link Facebook.", snackbar(login));
    }

    /** Fills the sign-up form (picture from the picker, gender from its dialog) and goes on to the phone step. */
    private LoginActivity toPhoneStep(LoginActivity login) throws IOException {
        // Sign up on the starter screen opens the form; the picture fab then requests a pick with
        // ACTION_PICK.
        click(login, "Sign up");
        view(login, R.id.sign_up_edit_profile_picture_fab).performClick();
        // A small 8x8 PNG is written to the cache directory and returned as the pick result's data
        // URI.
        File picture = new File(login.getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent pick = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(login).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle();
        type(login, R.id.sign_up_name_field, "Ann");
        type(login, R.id.sign_up_surname_field, "Lee");
        // This mixed-case address is the one the first test finds stored in lower case.
        type(login, R.id.sign_up_email_field, "Ann@Example.com");
        type(login, R.id.sign_up_password_field, "secret1");
        type(login, R.id.sign_up_password_repeat_field, "secret1");
        pickGender(login, "Female");
        click(login, "Sign up");
        // Every caller needs the phone fragment, so a refused field fails here instead of later.
        assertTrue(top(login) instanceof PhoneNumberFragment);
        return login;
    }

    private static void pickGender(LoginActivity login, String gender) {
        // Focusing the gender field opens its choice dialog; the wait gives it time to show before
        // it is read as the latest dialog.
        view(login, R.id.sign_up_gender_field).requestFocus();
        wait(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches the label text view, and its parent row is the view that takes
        // the click.
        dialog.getWindow().getDecorView().findViewsWithText(found, gender, View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
        idle();
    }

    private static void requestCode(LoginActivity login, String number) {
        // The prefix is always +356; only the number varies between callers.
        type(login, R.id.phone_number_prefix_field, "+356");
        type(login, R.id.phone_number_number_field, number);
        click(login, "Verify");
    }

    private static void enterCode(LoginActivity login, String code) {
        int[] boxes = {R.id.phone_number_verify_box_1, R.id.phone_number_verify_box_2, R.id.phone_number_verify_box_3, R.id.phone_number_verify_box_4};
        // One digit per box, in order. A shorter code fills only the leading boxes, which the
        // closing-screen test relies on.
        for (int i = 0; i < code.length(); i++) type(login, boxes[i], code.substring(i, i + 1));
        idle();
    }

    /** The code the SMS would have brought. */
    private static String sentCode() {
        // Takes the last four characters of the newest message under the verification tag. The
        // code must end that message, and the latest request must have logged last.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SinchVerification");
        String message = logs.get(logs.size() - 1).msg;
        return message.substring(message.length() - 4);
    }

    private static Object top(LoginActivity login) {
        // The fragment currently in login_container, used to tell the form apart from the phone
        // step.
        return login.getSupportFragmentManager().findFragmentById(R.id.login_container);
    }

    /** Taps "Continue with Facebook" and answers as Facebook would for Carl van Dyke. */
    private static void facebook(LoginActivity login, int result, String token, String facebookId) {
        click(login, "Continue with Facebook");
        // The click's recorded request is answered through receiveResult, which delivers the
        // result to the activity as Facebook's reply. Cancel and error callers pass a null token
        // and id.
        Intent request = shadowOf(login).getNextStartedActivity();
        Intent answer = new Intent().putExtra(LoginManager.EXTRA_TOKEN, token).putExtra(LoginManager.EXTRA_USER_ID, facebookId)
                .putExtra(LoginManager.EXTRA_NAME, "Carl van Dyke").putExtra(LoginManager.EXTRA_EMAIL, "carl@example.com");
        shadowOf(login).receiveResult(request, result, answer);
        idle();
    }
}
