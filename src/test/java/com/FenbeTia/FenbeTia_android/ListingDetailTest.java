/*
 * Tests of ListingDetailFragment, the screen opened from any listing tile or row. The first test
 * opens the laptop listing as a buyer and checks the shown data, the stored view count, the dial
 * and share intents, the wishlist entry with its seller notification, and the chat and make-offer
 * screens. The second makes the user the seller of a copied listing and checks that the contact
 * actions are hidden. It also checks that a removed listing is announced in a dialog while the
 * open detail stays, that opening and leaving before the database answers shows nothing, and that
 * a listing without pictures is shared as text only. LAPTOP, textOf and title() are also used by
 * the other test classes.
 */
package com.FenbeTia.FenbeTia_android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.FenbeTia.FenbeTia_android.fragments.ChatFragment;
import com.FenbeTia.FenbeTia_android.fragments.ListingDetailFragment;
import com.FenbeTia.FenbeTia_android.fragments.MakeOfferFragment;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ListingDetailTest extends AppTest {

    /**
     * The database key of the "Laptop 15 inch" listing that the new-listing tile opens.
     */
    static final String LAPTOP = "-LD5fKQc---6B6a_dCN6";

    static String textOf(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The title the topmost listing detail shows. */
    static String title(MainActivity main) {
        // fragment() is relied on to give the topmost detail, so after a tap this reads the
        // listing just opened.
        return textOf(fragment(main, ListingDetailFragment.class).getView(), R.id.listingDetailTitle);
    }

    @Test
    public void aListingShowsItsDataAndSellerCountsTheViewAndOffersEveryAction() {
        String uid = signUp("buyer@example.com", "secret1");
        MainActivity main = startMain(true);
        view(main, R.id.browseNewListing1).performClick();
        idle();
        wait(500);
        View detail = fragment(main, ListingDetailFragment.class).getView();

        // The stored count reads 53 after the open, and the detail's date line ends with the same
        // count.
        assertEquals(53L, read("listings/" + LAPTOP + "/views"));
        assertEquals("Laptop 15 inch", textOf(detail, R.id.listingDetailTitle));
        assertEquals("€450", textOf(detail, R.id.listingDetailPrice));
        assertEquals("Fast laptop for work and study, charger included.", textOf(detail, R.id.listingDetailDescription));
        assertTrue(textOf(detail, R.id.listingDetailDateAndViews), textOf(detail, R.id.listingDetailDateAndViews).endsWith(" - 53 views"));
        assertEquals("Maria Borg", textOf(detail, R.id.listingDetailSellerName));
        assertTrue(detail.findViewById(R.id.main_content).isShown());
        assertEquals(2, ((RecyclerView) detail.findViewById(R.id.listingDetailOverviewRecyclerView)).getAdapter().getItemCount());
        // Four more listings from this seller, and one similar listing.
        assertEquals(4, ((RecyclerView) detail.findViewById(R.id.listingDetailsSellerRecyclerView)).getAdapter().getItemCount());
        assertEquals(1, ((RecyclerView) detail.findViewById(R.id.listingDetailsSimilarRecyclerView)).getAdapter().getItemCount());

        detail.findViewById(R.id.listingDetailCallButton).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:79000001", call.getDataString());
        detail.findViewById(R.id.listingDetailShareTextButton).performClick();
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // Share opens a chooser, and the ACTION_SEND intent it carries holds the subject and the
        // listing's picture as the stream.
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Laptop 15 inch on FenbeTia", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Uri.parse("file:///android_asset/seed/listing_laptop.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));

        detail.findViewById(R.id.listingDetailWishlistButton).performClick();
        idle();
        // Adding to the wishlist stores the key of a notification written under the seller's
        // notifications. It has type "wishlist", the buyer as author and the listing id.
        String notification = (String) read("additional/users_data/" + uid + "/wishlist/" + LAPTOP + "/notification");
        Map<?, ?> sent = (Map<?, ?>) read("additional/users_data/u_maria/notifications/" + notification);
        assertEquals("wishlist", sent.get("type"));
        assertEquals(uid, sent.get("author_id"));
        assertEquals(LAPTOP, sent.get("listing_id"));
        detail.findViewById(R.id.listingDetailWishlistButton).performClick();
        idle();
        // A second press removes both the wishlist entry and the notification it created.
        assertNull(read("additional/users_data/" + uid + "/wishlist/" + LAPTOP));
        assertNull(read("additional/users_data/u_maria/notifications/" + notification));

        detail.findViewById(R.id.listingDetailMessageButton).performClick();
        idle();
        assertNotNull(fragment(main, ChatFragment.class));
        ((AppBarLayout) detail.findViewById(R.id.appbar)).setExpanded(false, false);
        wait(100);
        assertTrue(detail.findViewById(R.id.listingDetailMakeOfferButton).isShown());
        detail.findViewById(R.id.listingDetailMakeOfferButton).performClick();
        idle();
        assertNotNull(fragment(main, MakeOfferFragment.class));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void ownListingsHideContactAndARemovedListingIsAnnounced() {
        String uid = signUp("seller@example.com", "secret1");
        // A copy of an existing listing, retitled "Bike" and credited to the signed-up user, is
        // written under a new key. The recent list then shows it first.
        Map<String, Object> bike = (Map<String, Object>) read("listings/-LDLL5v----7Zi4_3cDV");
        bike.put("title", "Bike");
        bike.put("author_id", uid);
        write("listings/-LCMf-xV---3dax3_aP3/images", null);   // the townhouse has no pictures
        write("listings/-Own", bike);
        MainActivity main = startMain(true);
        wait(100);
        ((RecyclerView) view(main, R.id.browseRecentRecyclerView)).getChildAt(0).performClick();   // the newest listing
        wait(500);
        View detail = fragment(main, ListingDetailFragment.class).getView();
        assertEquals("Bike", textOf(detail, R.id.listingDetailTitle));
        assertEquals("You are the seller", textOf(detail, R.id.listingDetailContactHeader));
        for (int id : new int[] {R.id.listingDetailWishlistButton, R.id.listingDetailContactTextButton, R.id.listingDetailCallButton,
                R.id.listingDetailMessageButton})
            assertFalse(detail.findViewById(id).isShown());
        ((AppBarLayout) detail.findViewById(R.id.appbar)).setExpanded(false, false);
        wait(100);
        detail.findViewById(R.id.listingDetailMakeOfferButton).performClick();
        idle();
        // Make offer on one's own listing opens no offer screen.
        assertNull(fragment(main, MakeOfferFragment.class));

        write("listings/-LCbKmRs---4zE2Zr8IQ", null);   // still in the popular property list
        tap(main, "Penthouse with sea views");
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("This listing has been removed by it's owner.", dialog.getContentView().getText().toString());
        // The dialog reports the removal, and no new detail is pushed over the one already open.
        assertSame(detail, fragment(main, ListingDetailFragment.class).getView());

        // Tapped and left at once, before the database answers: nothing more shows and the screen beneath stays.
        int dialogs = ShadowDialog.getShownDialogs().size();
        RecyclerView property = view(main, R.id.browsePropertyRecyclerView);
        for (int row = 0; row < 2; row++) {   // the removed penthouse, then the townhouse
            property.getChildAt(row).performClick();
            // The pending transaction is committed and popped before idle(), so the database
            // answer for the tapped listing arrives after its screen is gone.
            main.getSupportFragmentManager().executePendingTransactions();
            main.getSupportFragmentManager().popBackStackImmediate();
            idle();
            assertSame(detail, fragment(main, ListingDetailFragment.class).getView());
        }
        // Neither the removed penthouse nor the townhouse raised a dialog once their screen had
        // been left.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        property.getChildAt(1).performClick();   // the townhouse, shared without a picture
        wait(500);
        fragment(main, ListingDetailFragment.class).getView().findViewById(R.id.listingDetailShareTextButton).performClick();
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        // With no pictures, the share is sent as text/plain with no stream attached.
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
