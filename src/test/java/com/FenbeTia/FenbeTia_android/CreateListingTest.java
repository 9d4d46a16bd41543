/*
 * End-to-end tests of creating a listing from the camera tab. A @Before step signs up a seller,
 * grants the camera, storage and audio permissions, registers a back camera with the Robolectric
 * shadow, starts MainActivity and opens tab 2. The tests then step through picture, category and
 * title, overview items, description and price with the Next button. After Post they read back
 * what was stored and where the listing shows up. pickFromGallery answers the gallery intent with
 * a real file. root() and dialog() give the views that tap() searches. The fields uid and main are
 * set per test in the @Before step and shared by all helpers.
 */
package com.FenbeTia.FenbeTia_android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.FenbeTia.FenbeTia_android.fragments.AddListingPictureFragment;
import com.FenbeTia.FenbeTia_android.views.CameraView;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSurfaceView;

public class CreateListingTest extends AppTest {

    /**
     * The signed-up seller's id. The posted listing is found under this user's listings node and
     * must carry it as author_id.
     */
    private String uid;
    private MainActivity main;

    @Before
    public void openTheCreateListingTab() {
        uid = signUp("seller@example.com", "secret1");
        // Granted before the activity starts so the picture step can open the camera without a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Without a registered camera info there is no back camera to open.
        ShadowCamera.addCameraInfo(0, back);
        main = startMain(true);
        openTab(main, 2);
        runDexter();
    }

    @Test
    public void listingMadeFromAGalleryPictureIsPostedAndFoundBySearchCategoryAndUserListings() throws Exception {
        // The camera shows its preview once its surface exists.
        CameraView cameraView = (CameraView) ((FrameLayout) view(main, R.id.addListingPicturePreview)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(cameraView).getFakeSurfaceHolder();
        // Robolectric's fake holder never creates a surface by itself, so each registered callback
        // is told by hand that the surface exists.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        Camera camera = ((AddListingPictureFragment) main.getSupportFragmentManager().findFragmentByTag("AddListingPictureFragment")).getCamera();
        assertTrue(shadowOf(camera).isPreviewing());
        // The preview is turned 90°, as checked through the camera shadow.
        assertEquals(90, shadowOf(camera).getDisplayOrientation());

        pickFromGallery();
        click(main, "Rotate");
        click(main, "Retake");
        // Retake leaves the crop screen, so its title is gone before the second pick.
        assertNull(text(main, "Crop picture"));
        pickFromGallery();
        click(main, "Next");

        // Details: a category first, then a title.
        click(main, "Next");
        // Next without a category keeps the step and shows this message.
        assertNotNull(text(main, "No category selected"));
        tap(root(), "Category");   // a sub-category first, then the user changes their mind
        tap(root(), "Vehicles");
        tap(root(), "Motorbikes");
        tap(root(), "Category");
        tap(root(), "Furniture");
        // The last pick wins: Furniture replaces Motorbikes.
        assertEquals("Furniture", ((TextView) view(main, R.id.addListingSelectedCategory)).getText().toString());
        click(main, "Next");
        assertEquals("Title is required", error(main, R.id.addListingTitle));
        // The padding and lower case are deliberate: the stored title becomes "Walnut desk" and
        // the canonical title "walnut desk".
        type(main, R.id.addListingTitle, "  walnut desk ");
        click(main, "Next");

        // More information: the required item turns red on confirm until a value is picked.
        click(main, "Next");
        int red = main.getResources().getColor(R.color.red), grey = main.getResources().getColor(R.color.colorTextLightGrey);
        // Confirming with the required item empty marks it red, while the optional Material stays
        // grey.
        assertEquals(red, text(main, "Condition").getCurrentTextColor());
        assertEquals(grey, text(main, "Material").getCurrentTextColor());
        tap(root(), "Condition");
        tap(dialog(), "New");
        assertEquals(grey, text(main, "Condition").getCurrentTextColor());
        tap(root(), "Condition");   // picked again, the value replaces the first
        tap(dialog(), "Used");
        tap(root(), "Material");
        MaterialDialog material = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The padding is trimmed: "Walnut" is what shows and what is stored in overview_items.
        material.getInputEditText().setText(" Walnut ");
        material.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertNotNull(text(main, "Walnut"));
        click(main, "Next");

        click(main, "Next");
        // An empty description keeps the step and sets this error on the field.
        assertEquals("Description is required", error(main, R.id.addListingFurtherDetailsDescription));
        type(main, R.id.addListingFurtherDetailsDescription, "Solid walnut, two drawers.");
        click(main, "Next");

        // Price: nothing happens without one; the preview shows it in euro, cents only when there are some.
        for (String notAPrice : new String[] {"", ".", "1,5"}) {
            type(main, R.id.addListingPrice, notAPrice);
            click(main, "Next");
            assertNull(text(main, "Preview"));
        }
        // Each pair is the typed price and the expected preview: "12" → "€12", "0.5" → "€0.50",
        // "1234.5" → "€1,234.50". Cents show as two digits and thousands get a comma.
        for (String[] price : new String[][] {{"12", "€12"}, {"0.5", "€0.50"}, {"1234.5", "€1,234.50"}}) {
            // From the second pair on, the preview is open, so its back button returns to the
            // price field before retyping.
            if (text(main, "Preview") != null) main.findViewById(R.id.listingPreviewBackButton).performClick();
            idle();
            type(main, R.id.addListingPrice, price[0]);
            click(main, "Next");
            assertEquals(price[1], ((TextView) view(main, R.id.listingPreviewPrice)).getText().toString());
        }
        click(main, "Post");
        wait(1000);

        Map<?, ?> keys = (Map<?, ?>) read("additional/users_data/" + uid + "/listings");
        // Exactly one key proves the single Post created one listing for this user.
        assertEquals(1, keys.size());
        String key = (String) keys.keySet().iterator().next();
        Map<?, ?> listing = (Map<?, ?>) read("listings/" + key);
        assertEquals("Walnut desk", listing.get("title"));
        assertEquals("walnut desk", listing.get("canonical_title"));
        assertEquals("Solid walnut, two drawers.", listing.get("description"));
        assertEquals("€1,234.50", listing.get("price"));
        assertEquals("Furniture", listing.get("category"));
        assertEquals(uid, listing.get("author_id"));
        assertEquals(Arrays.asList(Collections.singletonMap("condition", "Used"), Collections.singletonMap("material", "Walnut")),
                listing.get("overview_items"));
        // A top category with no sub-category stores only its category_key, 3 for Furniture. The
        // same key files the listing under category_listings/3/all.
        assertEquals(Collections.singletonMap("category_key", 3L), listing.get("category_data"));
        assertEquals(true, read("additional/category_listings/3/all/" + key));
        // The uploaded picture is the gallery's 300x200 made square.
        Bitmap picture = BitmapFactory.decodeFile(Uri.parse((String) ((List<?>) listing.get("images")).get(0)).getPath());
        assertEquals(picture.getWidth(), picture.getHeight());

        // The user tab shows it among the user's listings.
        assertEquals(4, ((android.support.v4.view.ViewPager) view(main, R.id.main_view_pager)).getCurrentItem());
        assertNotNull(text(root(), "Listings (1)"));
        assertNotNull(text(view(main, R.id.userListingsRecyclerView), "Solid walnut, two drawers."));

        // Search finds it by a prefix of its title.
        openTab(main, 1);
        type(main, R.id.searchTextField, "walnut");
        // Searching "walnut" must find "Walnut desk", which carries an upper-case W.
        assertNotNull(text(view(main, R.id.searchResultsRecyclerView), "Walnut desk"));

        // Its category lists it.
        openTab(main, 0);
        click(main, "Browse categories");
        tap(root(), "Furniture");
        assertNotNull(text(view(main, R.id.categoryListingsRecyclerView), "Walnut desk"));
    }

    @Test
    public void listingInASubCategoryIsListedWhenThatSubCategoryIsBrowsed() throws Exception {
        pickFromGallery();
        click(main, "Next");
        tap(root(), "Category");
        tap(root(), "Vehicles");
        tap(root(), "Motorbikes");
        assertEquals("Motorbikes", ((TextView) view(main, R.id.addListingSelectedCategory)).getText().toString());
        type(main, R.id.addListingTitle, "Scooter");
        click(main, "Next");
        // Left and opened again while an administrator edits the items, and a picked value stays
        // with its item when its row is drawn anew.
        main.onBackPressed();
        wait(500);
        // The path's 0 and 1 are the category and sub-category keys that this listing ends up with
        // (Vehicles 0, Motorbikes 1), as asserted below.
        write("additional/overview_items/0/1/2/placeholder", "How worn is it?");
        click(main, "Next");
        tap(root(), "Make");
        tap(dialog(), "Yamaha");
        // The list is redrawn while "Yamaha" is picked, and it must stay on the Make row.
        write("additional/overview_items/0/1/0/placeholder", "Pick the make");
        wait(500);
        assertNotNull(text(main, "Yamaha"));
        tap(root(), "Condition");
        tap(dialog(), "Used");
        click(main, "Next");
        type(main, R.id.addListingFurtherDetailsDescription, "50cc, one owner.");
        click(main, "Next");
        type(main, R.id.addListingPrice, "900");
        click(main, "Next");
        // A failed upload gives Post back.
        File blocker = new File(main.getFilesDir(), "storage/" + FirebaseApp.getInstance().getOptions().getStorageBucket() + "/listings");
        blocker.getParentFile().mkdirs();
        assertTrue(blocker.createNewFile());
        click(main, "Post");
        // The failure is announced in a snackbar and Post can be pressed again; the second press
        // works once the file is removed.
        assertTrue(snackbar(main).startsWith("Failed to add listing"));
        blocker.delete();
        click(main, "Post");
        wait(1000);

        String key = (String) ((Map<?, ?>) read("additional/users_data/" + uid + "/listings")).keySet().iterator().next();
        // A sub-category listing is filed under sub_categories/1 of category 0, not under all.
        assertEquals(true, read("additional/category_listings/0/sub_categories/1/" + key));
        Map<?, ?> categoryData = (Map<?, ?>) read("listings/" + key + "/category_data");
        assertEquals(0L, ((Number) categoryData.get("category_key")).longValue());
        assertEquals(1L, ((Number) categoryData.get("sub_category_key")).longValue());
        assertEquals("Vehicles", read("listings/" + key + "/category"));
        assertEquals("Motorbikes", read("listings/" + key + "/sub_category"));

        openTab(main, 0);
        click(main, "Browse categories");
        tap(root(), "Vehicles");
        tap(root(), "Motorbikes");
        assertNotNull(text(view(main, R.id.categoryListingsRecyclerView), "Scooter"));
        // The seller's scooter is listed next to the existing Honda, so the new entry is added to
        // the sub-category's listings without replacing them.
        assertNotNull(text(view(main, R.id.categoryListingsRecyclerView), "Honda CBR125R"));
    }

    @Test
    public void cameraIsReleasedWhileTheAppIsAwayAndAFileThatIsNoPictureIsIgnored() throws Exception {
        AddListingPictureFragment picture = fragment(main, AddListingPictureFragment.class);
        Camera camera = picture.getCamera();
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
        // Pausing the activity releases the camera.
        assertTrue(shadowOf(camera).isReleased());
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
        idle();
        // Resuming opens a fresh camera, and the preview frame still holds exactly one view.
        assertFalse(shadowOf(picture.getCamera()).isReleased());
        assertEquals(1, ((FrameLayout) view(main, R.id.addListingPicturePreview)).getChildCount());
        ShadowBitmapFactory.setAllowInvalidImageData(false);   // as on a device, it decodes to no picture
        pickFromGallery(false);
        // Without the Rotate button, the bad file never reached the crop screen.
        assertNull(text(main, "Rotate"));
    }

    private void pickFromGallery() throws Exception {
        pickFromGallery(true);
    }

    /** Library -> the picker answers with a 300x200 picture, or with a file that is none. */
    private void pickFromGallery(boolean picture) throws Exception {
        click(main, "Library");
        // The pick intent is taken from the shadow so the same request can be answered below.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File file = new File(main.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A real 300x200 PNG for the picture case, otherwise plain text bytes under a .png
            // name.
            if (picture) Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            else out.write("not a picture".getBytes());
        }
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    /**
     * The activity's decor view, so tap() can find views anywhere in the main window. Dialogs have
     * their own window, hence dialog().
     */
    private View root() {
        return main.getWindow().getDecorView();
    }

    private static View dialog() {
        // Idling first lets a dialog opened by the previous tap be shown before the latest one is
        // fetched.
        idle();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }
}
