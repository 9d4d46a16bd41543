/*
 * Drives the user tab, index 4 of the main pager, and the screens it opens: the header counts,
 * swipe actions on own listings and the wishlist, the listing and profile editors, notifications,
 * social following, other users' profiles and settings. Each test first calls signUpAnn, which
 * stores uid and writes a full user record. It then seeds listings, wishlist entries,
 * notifications or follows straight into the database, and openUserTab keeps the started activity
 * in main. Several tests end by counting log lines from listeners that fired after their views
 * were gone. Writes made after leaving a screen must leave that count unchanged.
 */
package com.FenbeTia.FenbeTia_android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.FenbeTia.FenbeTia_android.fragments.UserFragment;
import com.FenbeTia.FenbeTia_android.fragments.UserListingsFragment;
import com.FenbeTia.FenbeTia_android.models.Listing;
import com.FenbeTia.FenbeTia_android.models.Notification;
import com.FenbeTia.FenbeTia_android.models.User;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The user tab and the screens it leads to. */
public class UserTest extends AppTest {

    private static final String YARIS = "-LBNzv------Kx9Pe34p";   // u_maria's, in the seed data
    private static final String CBR = "-LBcegUN---0Y6Na3vWD";     // u_daniel's
    private static final long BORN = 636638400000L;               // 5 March 1990, noon UTC

    /**
     * Set by signUpAnn and used to build every database path; null until that call.
     */
    private String uid;
    /**
     * Set by openUserTab; root(), list() and the editors read it, so they must come after that
     * call.
     */
    private MainActivity main;

    @Test
    public void userTabWelcomesCountsListingsAndWishlistShowsDotsAndItsMenuOpensEachScreen() {
        signUpAnn();
        myListing();
        wishlist(YARIS, "u_maria");
        // The pending flag in default preferences is what lights the notification dots checked
        // below.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pendingUserNotification", true).commit();
        openUserTab();

        assertNotNull(text(main, "Welcome,\nAnn Lee"));
        ImageView picture = view(main, R.id.user_profile_picture);
        // With no uploaded picture, the header uses the placeholder for the stored gender FEMALE.
        assertSame(main.getResources().getDrawable(R.drawable.female_placeholder).getConstantState(),
                picture.getDrawable().getConstantState());
        assertNotNull(text(main, "Listings (1)"));
        assertNotNull(text(main, "Wishlist (1)"));
        assertTrue(view(main, R.id.userExpandButtonNotificationCircle).isShown());
        assertTrue(view(main, R.id.userNotificationCircle).isShown());

        // Expanding the menu moves the dot from the expand button to the Notifications entry.
        view(main, R.id.user_expand_button).performClick();
        wait(300);
        assertFalse(view(main, R.id.userExpandButtonNotificationCircle).isShown());
        assertTrue(view(main, R.id.userNotificationsNotificationCircle).isShown());
        // Each pair is a menu label and the tag its fragment is added under; each screen is opened
        // and popped with back in turn.
        String[][] menu = {{"Social", "SocialFollowingFragment"}, {"Edit profile", "EditProfileFragment"},
                {"Settings", "SettingsFragment"}, {"Notifications", "NotificationsFragment"}};
        for (String[] item : menu) {
            tap(root(), item[0]);
            wait(500);
            assertNotNull(item[0], main.getSupportFragmentManager().findFragmentByTag(item[1]));
            main.onBackPressed();
            wait(500);
        }
        // Having visited Notifications once clears both remaining dots.
        assertFalse(view(main, R.id.userNotificationsNotificationCircle).isShown());
        assertFalse(view(main, R.id.userNotificationCircle).isShown());

        view(main, R.id.user_expand_button).performClick();
        wait(300);
        assertFalse(view(main, R.id.user_expanded_section).isShown());

        // The count is taken before recreate. The writes that follow touch wishlist and listings
        // nodes the old tab watched, and none may reach its destroyed views.
        long logs = staleViewLogs();
        main.recreate();
        wait(2000);
        write("additional/users_data/" + uid + "/wishlist/" + CBR + "/notification", "n2");
        write("additional/users_data/" + uid + "/listings/x", true);
        assertEquals(logs, staleViewLogs());
    }

    @Test
    public void swipingOwnListingManagesItAndSwipingTheWishlistRemovesEntryAndSellersNotification() {
        signUpAnn();
        String mine = myListing();
        String notification = wishlist(YARIS, "u_maria");
        openUserTab();

        // A left swipe on the only own listing opens the manage dialog.
        swipeLeft(list(UserListingsFragment.Companion.getTYPE_LISTINGS()));
        assertEquals("Manage Listing", ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
        tap(dialog(), "Delete Listing");
        // Deleting removes the listing and also its entry in the recent_listings sort index.
        assertNull(read("listings/" + mine));
        assertNull(read("additional/sorting/recent_listings/" + mine));
        assertNotNull(text(main, "Listings (0)"));
        assertEquals(0, list(UserListingsFragment.Companion.getTYPE_LISTINGS()).getChildCount());

        // Tapping the tab label switches to the wishlist page.
        tap(root(), "Wishlist (1)");
        swipeLeft(list(UserListingsFragment.Companion.getTYPE_WISHLIST()));
        // Removing the only entry deletes the whole wishlist node, together with the seller's
        // notification whose key the entry held.
        assertNull(read("additional/users_data/" + uid + "/wishlist"));
        assertNull(read("additional/users_data/u_maria/notifications/" + notification));
        assertNotNull(text(main, "Wishlist (0)"));
        assertNotNull(text(main, "No listings in your wishlist"));
    }

    @Test
    public void editListingShowsItsTextAndWritesTheEditedFieldsWithTheEuroPrice() {
        signUpAnn();
        String mine = myListing();
        openUserTab();
        EditText[] fields = editListing();
        assertEquals("Red bike", fields[0].getText().toString());
        assertEquals("A red bike, barely used", fields[1].getText().toString());
        // The stored price €50 is shown without its currency sign.
        assertEquals("50", fields[2].getText().toString());

        // On save the title is trimmed and capitalised: ' blue bike ' becomes 'Blue bike', and
        // canonical_title keeps the lower-case form. The description is capitalised as well.
        fields[0].setText(" blue bike ");
        fields[1].setText("a blue bike");
        // 1250.5 is saved as €1,250.50, with a grouping comma and two decimals.
        fields[2].setText("1250.5");
        tap(root(), "Save");
        wait(500);
        Map<?, ?> listing = (Map<?, ?>) read("listings/" + mine);
        assertEquals("Blue bike", listing.get("title"));
        assertEquals("blue bike", listing.get("canonical_title"));
        assertEquals("A blue bike", listing.get("description"));
        assertEquals("€1,250.50", listing.get("price"));
        // A successful save closes the editor.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("EditListingFragment"));
    }

    @Test
    public void editListingRequiresTitleDescriptionAndPriceAndDropsTheCentsOfWholePrices() {
        signUpAnn();
        String mine = myListing();
        openUserTab();
        EditText[] fields = editListing();

        // A title of only spaces counts as empty.
        fields[0].setText(" ");
        fields[1].setText("");
        fields[2].setText("40");
        tap(root(), "Save");
        assertEquals("Title is required", fields[0].getError().toString());
        assertEquals("Description is required", fields[1].getError().toString());
        fields[0].setText("Red bike");
        fields[1].setText("Still red");
        // An empty price sets no field error, yet nothing is saved and the editor stays open, so
        // the old description remains.
        fields[2].setText("");
        tap(root(), "Save");
        assertNull(fields[2].getError());
        assertEquals("A red bike, barely used", read("listings/" + mine + "/description"));
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("EditListingFragment"));
        // A lone dot is refused the same way as an empty price.
        fields[2].setText(".");
        tap(root(), "Save");
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("EditListingFragment"));

        // Whole amounts drop the cents: 40 is saved as €40, not €40.00.
        fields[2].setText("40");
        tap(root(), "Save");
        assertEquals("€40", read("listings/" + mine + "/price"));
    }

    @Test
    public void editListingOutlivesItsListingBeingDeleted() {
        signUpAnn();
        String mine = myListing();
        openUserTab();
        EditText[] fields = editListing();
        // Deleting the listing under an open editor must throw nothing and leave its fields as
        // they were.
        write("listings/" + mine, null);
        assertEquals("Red bike", fields[0].getText().toString());
    }

    @Test
    public void editProfileLoadsTheUserAndSavesEmailGenderDateOfBirthAndANewPicture() throws Exception {
        signUpAnn();
        openUserTab();
        openMenu("Edit profile");
        // The date of birth is shown as day/month/year without zero padding.
        String[] shown = {"Ann", "Lee", "Female", "ann@example.com", "5/3/1990"};
        int[] fields = {R.id.editProfileNameField, R.id.editProfileSurnameField, R.id.editProfileGenderField,
                R.id.editProfileEmailField, R.id.editProfileDobField};
        for (int i = 0; i < fields.length; i++)
            assertEquals(shown[i], ((EditText) view(main, fields[i])).getText().toString());

        view(main, R.id.editProfileGenderField).requestFocus();
        idle();
        tap(dialog(), "Male");
        view(main, R.id.editProfileDobField).requestFocus();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months are zero-based: JULY is 6 and is shown as 7.
        picker.updateDate(1991, Calendar.JULY, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Male", ((EditText) view(main, R.id.editProfileGenderField)).getText().toString());
        assertEquals("20/7/1991", ((EditText) view(main, R.id.editProfileDobField)).getText().toString());
        ((EditText) view(main, R.id.editProfileEmailField)).setText("ann.lee@example.com");
        ((EditText) view(main, R.id.editProfileNameField)).setText("Anna");
        ((EditText) view(main, R.id.editProfileSurnameField)).setText("Lee Smith");

        // The new picture is picked through ACTION_PICK and uploaded when Save is tapped.
        tap(root(), "Change picture");
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File png = new File(main.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        idle();
        tap(root(), "Save");
        wait(500);

        // The auth account's e-mail changes as well as the record's.
        assertEquals("ann.lee@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        Map<?, ?> user = (Map<?, ?>) read("users/" + uid);
        assertEquals("ann.lee@example.com", user.get("email"));
        assertEquals("MALE", user.get("gender"));
        // full_name is rebuilt from first and last name joined by a space.
        assertEquals(Arrays.asList("Anna", "Lee Smith", "Anna Lee Smith"),
                Arrays.asList(user.get("first_name"), user.get("last_name"), user.get("full_name")));
        Calendar born = Calendar.getInstance();
        // date_of_birth is stored in epoch milliseconds; read back in the default time zone, the
        // picked day must be unchanged.
        born.setTimeInMillis((Long) user.get("date_of_birth"));
        assertEquals(Arrays.asList(1991, Calendar.JULY, 20),
                Arrays.asList(born.get(Calendar.YEAR), born.get(Calendar.MONTH), born.get(Calendar.DATE)));
        Uri picture = Uri.parse((String) user.get("image_url"));
        // The picture goes to a fixed path for each user, ending in
        // users_profile_images/<uid>/profile.jpg, and the file must be non-empty.
        assertTrue(picture.getPath().endsWith("users_profile_images/" + uid + "/profile.jpg"));
        assertTrue(new File(picture.getPath()).length() > 0);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("EditProfileFragment"));
    }

    @Test
    public void editProfileKeepsBothEmailsWhenTheNewOneIsTakenButSavesTheRest() {
        // A second account is made first so that its e-mail is taken; signUpAnn then leaves the
        // test account signed in.
        signUp("bob@example.com", "secret2");
        signUpAnn();
        openUserTab();
        openMenu("Edit profile");

        view(main, R.id.editProfileGenderField).requestFocus();
        idle();
        tap(dialog(), "Male");
        ((EditText) view(main, R.id.editProfileEmailField)).setText("bob@example.com");
        tap(root(), "Save");
        wait(500);

        // The change to a taken e-mail is refused, so both auth and the record keep the old
        // address, while gender is still saved.
        assertEquals("ann@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertEquals("ann@example.com", read("users/" + uid + "/email"));
        assertEquals("MALE", read("users/" + uid + "/gender"));
    }

    @Test
    public void editProfileRefusesAnEmptyFirstNameAndLeavesAnEmptiedEmailAsItWas() {
        signUpAnn();
        openUserTab();
        openMenu("Edit profile");
        EditText name = view(main, R.id.editProfileNameField);
        // A blank first name blocks the save, and the save button stays on screen.
        name.setText(" ");
        ((EditText) view(main, R.id.editProfileEmailField)).setText("");
        tap(root(), "Save");
        assertEquals("Name is required", error(main, R.id.editProfileNameField));
        assertTrue(view(main, R.id.editProfileSaveButton).isShown());
        assertEquals("Ann", read("users/" + uid + "/first_name"));

        name.setText("Anna");
        tap(root(), "Save");
        wait(500);
        // An emptied e-mail field leaves the address as it was instead of clearing it.
        assertEquals("ann@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertEquals("ann@example.com", read("users/" + uid + "/email"));
        assertEquals("Anna Lee", read("users/" + uid + "/full_name"));
    }

    @Test
    public void notificationsShowTheirTextsByTypeAreMarkedSeenOpenTheirListingAndSayWhenThereAreNone() {
        signUpAnn();
        String mine = myListing();
        // Notification timestamps are stored in seconds, not milliseconds.
        long now = System.currentTimeMillis() / 1000;
        String path = "additional/users_data/" + uid + "/notifications/";
        // Four notifications are seeded: a follow, a wishlist on the own listing, an 'other'
        // carrying its own text, and an 'other' with no author, which is not listed.
        write(path + "a", new Notification("u_maria", "follow", now, false));
        write(path + "b", new Notification("u_daniel", mine, "wishlist", now, false));
        write(path + "c", new Notification("u_sarah", "other", now, "Your listing is featured this week", true));
        write(path + "d", new Notification(null, "other", now, "From nobody", false));
        openUserTab();
        openMenu("Notifications");

        assertNotNull(text(main, "Maria Borg is now following your profile."));
        assertNotNull(text(main, "Daniel Camilleri is now watching your listing Red bike."));
        assertNotNull(text(main, "Your listing is featured this week"));
        assertNull(text(main, "From nobody"));
        RecyclerView rows = view(main, R.id.notificationsRecyclerView);
        // Three rows, because the authorless notification is left out.
        assertEquals(3, rows.getChildCount());
        // Opening the screen marks each listed notification seen, including c, which already was.
        for (String key : new String[] {"a", "b", "c"}) assertEquals(true, read(path + key + "/seen"));
        // Seen rows are drawn in the light grey text colour.
        int grey = main.getResources().getColor(R.color.colorTextLightGrey);
        for (int i = 0; i < 3; i++)
            assertEquals(grey, ((TextView) rows.getChildAt(i).findViewById(R.id.notificationReadTextView)).getCurrentTextColor());

        // A wishlist notification opens the listing it names.
        tap(root(), "Daniel Camilleri is now watching your listing Red bike.");
        wait(500);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("ListingDetailFragment"));
        main.onBackPressed();
        wait(500);

        // Deleting the whole node empties the list and shows the empty message.
        write("additional/users_data/" + uid + "/notifications", null);
        wait(100);
        assertNotNull(text(main, "No notifications"));
        assertEquals(0, rows.getChildCount());
    }

    @Test
    public void notificationRowsFollowOnlyTheirOwnListingAndStopListeningOnceLeft() {
        signUpAnn();
        String mine = myListing();
        String path = "additional/users_data/" + uid + "/notifications/";
        // Seeded before the screen opens, then removed and replaced by a follow while it is shown,
        // so rows are reused for different notifications.
        write(path + "b", new Notification("u_daniel", mine, "wishlist", 1, false));
        openUserTab();
        openMenu("Notifications");
        write(path + "b", null);
        wait(500);
        write(path + "a", new Notification("u_maria", "follow", 1, false));
        wait(500);
        // The title change must reach only a row showing this listing; the follow row now in the
        // list keeps its text.
        write("listings/" + mine + "/title", "Blue bike");
        assertNotNull(text(main, "Maria Borg is now following your profile."));
        write(path + "b", new Notification("u_daniel", mine, "wishlist", 1, false));
        wait(500);
        // The re-added wishlist row shows the title written while it was absent.
        assertNotNull(text(main, "Daniel Camilleri is now watching your listing Blue bike."));

        long logs = staleViewLogs();
        // After leaving, a new notification and another title change must log nothing against the
        // gone rows.
        main.onBackPressed();
        wait(500);
        write(path + "c", new Notification("u_sarah", "follow", 1, false));
        write("listings/" + mine + "/title", "Green bike");
        assertEquals(logs, staleViewLogs());
    }

    @Test
    public void followerRowsFollowOnlyTheUserTheyShowAndStopListeningOnceLeft() {
        signUpAnn();
        String social = "additional/users_data/" + uid + "/social_following/";
        // A follower entry holds the key of the notification that was sent when that user
        // followed.
        write(social + "followers/u_daniel/notification", "n1");
        openUserTab();
        openMenu("Social");
        tap(root(), "Followers");
        wait(500);
        // The first follower is removed and a second added, then the first follower's own follow
        // data changes. Only the row now showing the second follower may react, and its button
        // must act on that user.
        write(social + "followers/u_daniel", null);
        wait(500);
        write(social + "followers/u_maria/notification", "n2");
        wait(500);
        write("additional/users_data/u_daniel/social_following/followers/" + uid + "/notification", "n3");
        ((View) text(main, "Maria Borg").getParent()).findViewById(R.id.socialFollowingFollowingButton).performClick();
        idle();
        assertEquals(true, read(social + "following/u_maria"));

        main.onBackPressed();
        wait(500);
        // This write follows the user last shown after the screen has closed; it must throw
        // nothing.
        write("additional/users_data/u_maria/social_following/followers/" + uid, null);
    }

    @Test
    public void socialFollowingListsFollowingAndFollowersAndFollowsBack() {
        signUpAnn();
        String social = "additional/users_data/" + uid + "/social_following/";
        // Following maps a uid to true, while follower entries carry a notification key.
        write(social + "following/u_maria", true);
        write(social + "followers/u_daniel/notification", "n1");
        openUserTab();
        openMenu("Social");

        assertNotNull(text(main, "Maria Borg"));
        tap(root(), "Followers");
        wait(500);
        assertNotNull(text(main, "Daniel Camilleri"));
        View daniel = (View) text(main, "Daniel Camilleri").getParent();
        // Following back from the Followers page writes the own following entry and the other
        // user's follower entry, and sends them a follow notification.
        daniel.findViewById(R.id.socialFollowingFollowingButton).performClick();
        idle();

        assertEquals(true, read(social + "following/u_daniel"));
        String key = (String) read("additional/users_data/u_daniel/social_following/followers/" + uid + "/notification");
        Map<?, ?> notification = (Map<?, ?>) read("additional/users_data/u_daniel/notifications/" + key);
        assertEquals(uid, notification.get("author_id"));
        assertEquals("follow", notification.get("type"));
        tap(root(), "Following");
        wait(500);
        assertNotNull(text(main, "Daniel Camilleri"));
    }

    @Test
    public void anotherUsersProfileShowsThemTheirListingsInFullAndWishlistAndFollowsAndUnfollows() {
        signUpAnn();
        // One follower is seeded so their profile can be reached through Social, and one wishlist
        // entry is seeded for them.
        write("additional/users_data/" + uid + "/social_following/followers/u_maria/notification", "n1");
        write("additional/users_data/u_maria/wishlist/" + CBR + "/notification", "n2");
        openUserTab();
        openMenu("Social");
        tap(root(), "Followers");
        wait(500);
        tap(root(), "Maria Borg");
        wait(500);
        Fragment maria = main.getSupportFragmentManager().findFragmentByTag("ThirdPartyUserFragment");

        assertEquals("Maria Borg", ((TextView) view(main, R.id.thirdPartyUserName)).getText().toString());
        RecyclerView listings = list(maria, UserListingsFragment.Companion.getTYPE_LISTINGS());
        // The seeded profile has four listings, and the pager must be tall enough for the fourth
        // row's bottom, so the list is not cut short.
        assertEquals(4, listings.getChildCount());
        assertTrue(view(main, R.id.thirdPartyViewPager).getHeight() >= listings.getChildAt(3).getBottom());
        assertNotNull(text(main, "Reliable small car, one owner, full service history."));

        // Follow writes three nodes: the other user's follower entry with a notification key, that
        // notification, and the own following entry.
        tap(root(), "Follow");
        String followers = "additional/users_data/u_maria/social_following/followers/" + uid;
        String key = (String) read(followers + "/notification");
        assertEquals("follow", read("additional/users_data/u_maria/notifications/" + key + "/type"));
        assertEquals(true, read("additional/users_data/" + uid + "/social_following/following/u_maria"));
        // Tapping Following unfollows and deletes all three nodes; the following node vanishes
        // because it held only this entry.
        tap(root(), "Following");
        assertNotNull(text(main, "Follow"));
        assertNull(read(followers));
        assertNull(read("additional/users_data/u_maria/notifications/" + key));
        assertNull(read("additional/users_data/" + uid + "/social_following/following"));

        tap(root(), "Wish List");
        wait(500);
        assertEquals(1, list(maria, UserListingsFragment.Companion.getTYPE_WISHLIST()).getChildCount());

        // After leaving the profile, changes to that user's name, wishlist and listings must log
        // nothing against its views.
        long logs = staleViewLogs();
        main.onBackPressed();
        wait(500);
        write("users/u_maria/full_name", "Maria Borg Vella");
        write("additional/users_data/u_maria/wishlist/" + YARIS + "/notification", "n3");
        write("additional/users_data/u_maria/listings/x", true);
        assertEquals(logs, staleViewLogs());
    }

    @Test
    public void settingsOpenTheLinksLinkFacebookResetThePasswordHideAnEasterEggAndSignOut() {
        signUpAnn();
        openUserTab();
        openMenu("Settings");

        // All three rows open the same ACTION_VIEW address.
        for (String link : new String[] {"FAQ", "Report a problem", "Live Support"}) {
            tap(root(), link);
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("http://shop.example/", intent.getDataString());
        }
        linkFacebook("fb-ann", "fb-token-ann", Activity.RESULT_OK);
        assertNotNull(text(main, "Linked to Facebook"));
        // A successful link adds facebook.com to the current user's providers and changes the
        // row's label.
        assertTrue(FirebaseAuth.getInstance().getCurrentUser().getProviders().contains("facebook.com"));

        // Reset asks for confirmation, then reports the address the e-mail was sent to.
        tap(root(), "Reset Password");
        tap(dialog(), "Reset");
        wait(500);
        assertNotNull(text(main, "Password reset email sent to ann@example.com"));

        // A long press on FAQ reveals a hidden row; a long press on that row opens a video, and a
        // tap hides it again.
        longPress(text(main, "FAQ"));
        longPress(text(main, "You found the easter egg!"));
        assertEquals("https://www.youtube.com/watch?v=U4DktlGeysw", shadowOf(main).getNextStartedActivity().getDataString());
        tap(root(), "You found the easter egg!");
        wait(500);
        assertNull(text(main, "You found the easter egg!"));

        tap(root(), "Sign out");
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void linkingFacebookSaysWhenItIsCancelledOrTheAccountIsTaken() {
        // The fb-bob token gets its own Firebase account before the test account exists, so
        // linking it later is refused.
        new AccessToken("fb-token-bob", "fb-bob", "Bob", "bob@example.com");
        FirebaseAuth.getInstance().signInWithCredential(FacebookAuthProvider.getCredential("fb-token-bob"));
        signUpAnn();
        openUserTab();
        openMenu("Settings");

        linkFacebook("fb-ann", "fb-token-ann", Activity.RESULT_CANCELED);
        assertNotNull(text(main, "Linking with Facebook cancelled."));
        linkFacebook("fb-bob", "fb-token-bob", Activity.RESULT_OK);
        assertNotNull(text(main, "Linking with Facebook failed, This Facebook account is already linked to an account."));
        // After both failures, the row still offers to link.
        assertNotNull(text(main, "Link with Facebook"));
    }

    private void signUpAnn() {
        uid = signUp("ann@example.com", "secret1");
        // Overwrites the record made at sign-up with a full one: gender FEMALE, a phone number,
        // the BORN time and full_name given directly.
        write("users/" + uid, new User("Ann", "Lee", "Ann Lee", "ann@example.com", "FEMALE", null, null, "79000009", BORN));
    }

    /** Ann's listing, written as the add-listing screens write one. */
    private String myListing() {
        // push() creates a fresh time-ordered key, which is returned for the tests to build paths
        // on. Idle lets setValue land before anything reads it.
        DatabaseReference listing = FirebaseDatabase.getInstance().getReference("listings").push();
        // The price is stored as the formatted string €50, which the editor shows as 50.
        listing.setValue(new Listing("Red bike", "A red bike, barely used", "€50", uid, "Sports", new HashMap<>(), "Bikes",
                new ArrayList<>(Arrays.asList("file:///android_asset/seed/listing_cbr.png")), null, 0));
        idle();
        return listing.getKey();
    }

    /** Ann's wishlist entry and the seller's notification, as the listing screen's heart writes them. */
    private String wishlist(String listing, String seller) {
        // The notification goes into the seller's list, and the wishlist entry keeps its key so
        // that removing the entry can delete it.
        DatabaseReference notification = FirebaseDatabase.getInstance().getReference("additional/users_data/" + seller + "/notifications").push();
        notification.setValue(new Notification(uid, listing, "wishlist", System.currentTimeMillis() / 1000, false));
        write("additional/users_data/" + uid + "/wishlist/" + listing + "/notification", notification.getKey());
        return notification.getKey();
    }

    private void openUserTab() {
        main = startMain(true);
        ((TabLayout) view(main, R.id.main_tab_layout)).getTabAt(4).select();
        wait(500);
    }

    private void openMenu(String item) {
        // The expand button reveals the menu; the waits cover its animation and the screen
        // opening.
        view(main, R.id.user_expand_button).performClick();
        wait(300);
        tap(root(), item);
        wait(500);
    }

    /** Title, description and price of the editor that "Edit Listing" opens after a swipe on Ann's listing. */
    private EditText[] editListing() {
        // Always swipes the first row, which here is the only own listing.
        swipeLeft(list(UserListingsFragment.Companion.getTYPE_LISTINGS()));
        tap(dialog(), "Edit Listing");
        wait(500);
        return new EditText[] {view(main, R.id.editListingTitle), view(main, R.id.editListingDescription), view(main, R.id.editListingPrice)};
    }

    /** Settings' "Link with Facebook", confirmed, with Facebook answering for this Facebook user. */
    private void linkFacebook(String facebookId, String token, int result) {
        tap(root(), "Link with Facebook");
        tap(dialog(), "Continue");
        // The Facebook login started by Continue is answered with the given result, carrying the
        // test account's name and e-mail.
        Intent login = shadowOf(main).getNextStartedActivity();
        Intent answer = new Intent().putExtra(LoginManager.EXTRA_TOKEN, token).putExtra(LoginManager.EXTRA_USER_ID, facebookId)
                .putExtra(LoginManager.EXTRA_NAME, "Ann Lee").putExtra(LoginManager.EXTRA_EMAIL, "ann@example.com");
        shadowOf(main).receiveResult(login, result, answer);
        wait(500);
    }

    /** How often a listener has failed to reach a view that is gone, as the app logs it. */
    private static long staleViewLogs() {
        // Counts matching messages across every log of the run; tests compare the count before and
        // after, never its absolute value.
        return ShadowLog.getLogs().stream().filter(log -> "Temporary fix for Kotlin error".equals(log.msg)).count();
    }

    private View root() {
        return main.getWindow().getDecorView();
    }

    private static View dialog() {
        // The most recently shown dialog's window, searched by text when tapping.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Walks up from the label to the first long-clickable ancestor, since that row handles long
     * presses, then waits for what the press opens.
     */
    private static void longPress(View view) {
        while (!view.isLongClickable()) view = (View) view.getParent();
        view.performLongClick();
        wait(500);
    }

    /** The rows of the signed-in user's listings or wishlist page in the user tab. */
    private RecyclerView list(int type) {
        // Finds the user tab among the activity's top-level fragments; the second overload then
        // searches its child pages.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments())
            if (fragment instanceof UserFragment) return list(fragment, type);
        throw new AssertionError("no user tab");
    }

    private static RecyclerView list(Fragment parent, int type) {
        // Pages are told apart by getType, which matches TYPE_LISTINGS or TYPE_WISHLIST from the
        // companion.
        for (Fragment page : parent.getChildFragmentManager().getFragments())
            if (page instanceof UserListingsFragment && ((UserListingsFragment) page).getType() == type)
                return page.getView().findViewById(R.id.userListingsRecyclerView);
        throw new AssertionError("no such page");
    }

    /** A finger drags the first row to the left, past half the list's width, and lifts. */
    private static void swipeLeft(RecyclerView list) {
        View row = list.getChildAt(0);
        // The touch starts at 90% of the list's width, level with the first row's vertical centre.
        float x = list.getWidth() * 0.9f, y = row.getTop() + row.getHeight() / 2f;
        long start = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        // Eight moves of 10% of the width each, 20 ms apart, bring the finger from 90% to 10%. The
        // up event at 180 ms lifts there, 80% of the width from the start.
        for (int i = 1; i <= 8; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(start, start + 20 * i, MotionEvent.ACTION_MOVE, x - i * list.getWidth() * 0.1f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(start, start + 180, MotionEvent.ACTION_UP, x - list.getWidth() * 0.8f, y, 0));
        // The wait gives the swipe's dialog or removal animation time to finish before callers
        // look.
        wait(1000);
    }
}
