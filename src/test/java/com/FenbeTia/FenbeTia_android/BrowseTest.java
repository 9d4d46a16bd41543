/*
 * Robolectric tests of MainActivity's browse screen, run against the database contents the tests
 * start from. Each test signs a user up, starts the activity, and checks the banner pager, the
 * advert image, the recent, vehicle and property lists and the noteworthy and new tiles. It checks
 * both what they show and which listing detail they open. Clicks are followed by idle() or wait()
 * so that pending database answers and fragment transactions land before a title is read through
 * ListingDetailTest's helpers. Later tests write into the database first and check that the lists
 * drop dead entries and the tiles and banner follow the new data.
 */
package com.FenbeTia.FenbeTia_android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class BrowseTest extends AppTest {

    @Test
    public void browseShowsEverySeededSectionAndEachOpensItsListing() {
        signUp("bob@example.com", "secret1");
        MainActivity main = startMain(true);

        ViewPager slider = view(main, R.id.browseBannerViewPager);
        // The pager holds three banner pages. getNextStartedActivity removes each intent it
        // returns, so the advert check below sees only the intent its own click started.
        assertEquals(3, slider.getAdapter().getCount());
        slider.getChildAt(0).performClick();
        Intent banner = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, banner.getAction());
        assertTrue(banner.getDataString(), banner.getDataString().startsWith("http://marketplace.example/offers/"));
        view(main, R.id.browseAdvertImageView).performClick();
        assertEquals("http://marketplace.example/advertise", shadowOf(main).getNextStartedActivity().getDataString());

        RecyclerView recent = view(main, R.id.browseRecentRecyclerView);
        // The first test expects ten recent rows and three vehicle and three property rows.
        assertEquals(10, recent.getAdapter().getItemCount());
        assertEquals(3, ((RecyclerView) view(main, R.id.browseVehiclesRecyclerView)).getAdapter().getItemCount());
        assertEquals(3, ((RecyclerView) view(main, R.id.browsePropertyRecyclerView)).getAdapter().getItemCount());
        // RecyclerView.getChildAt only returns rows that have been laid out, so the list is given
        // time to lay out before its first row is read.
        wait(100);
        View newest = recent.getChildAt(0);
        // The first row is the newest listing.
        assertEquals("Leather jacket", ListingDetailTest.textOf(newest, R.id.browseListingItemTitle));
        newest.performClick();
        // The click only queues the fragment transaction; idling commits it so title() reads the
        // detail that was just opened.
        idle();
        assertEquals("Leather jacket", ListingDetailTest.title(main));

        view(main, R.id.browseNewListing1).performClick();
        idle();
        assertEquals("Laptop 15 inch", ListingDetailTest.title(main));

        // The first tile shows the first random pick of the noteworthy listings.
        view(main, R.id.browseNoteworthyListing1).performClick();
        idle();
        // The tile is filled by a random draw, so any of the four noteworthy listings is accepted.
        // The title is passed as the message so a failure shows what was drawn.
        assertTrue(ListingDetailTest.title(main), Arrays.asList("Volkswagen Golf", "Townhouse with garden", "Smartphone 64GB", "Oak dining table")
                .contains(ListingDetailTest.title(main)));
    }

    @Test
    public void everyNoteworthyDrawPicksAnExistingListing() {
        signUp("bob@example.com", "secret1");
        // Writing null removes the node, so the first start has an empty noteworthy set and must
        // still come up.
        write("additional/sorting/noteworthy_listings", null);
        startMain(true);   // nothing to draw
        // With a single key left, every draw must land on index 0.
        write("additional/sorting/noteworthy_listings/-LDLL5v----7Zi4_3cDV", true);
        for (int start = 0; start < 8; start++)   // a draw past the last one would leave the first tile blank half the time
            assertTrue(view(startMain(true), R.id.browseNoteworthyListing1).hasOnClickListeners());
    }

    @Test
    public void listsShowTheirRowsWhenTheLastReadIsOfADeletedListing() {
        signUp("bob@example.com", "secret1");
        write("listings/-LCbKmRs---4zE2Zr8IQ", null);   // the last key of the popular property list
        write("listings/-LBsKSyk---125RQ4F5Z", null);   // and of the popular vehicle list
        write("additional/sorting/recent_listings/-Z", true);   // the recent list names a deleted listing last
        write("listings/-LBNzv------Kx9Pe34p/images", null);   // the oldest recent listing has no picture
        MainActivity main = startMain(true);
        RecyclerView recent = view(main, R.id.browseRecentRecyclerView);
        // There are 8 rows instead of the first test's 10, and the property and vehicle lists drop
        // from 3 to 2. Entries whose listing no longer exists give no row, and the rows that are
        // shown still render.
        assertEquals(8, recent.getAdapter().getItemCount());
        assertEquals(2, ((RecyclerView) view(main, R.id.browsePropertyRecyclerView)).getAdapter().getItemCount());
        assertEquals(2, ((RecyclerView) view(main, R.id.browseVehiclesRecyclerView)).getAdapter().getItemCount());

        wait(100);
        // Scrolling far to the right forces rows that held listings with pictures to be rebound to
        // the oldest listings.
        recent.scrollBy(10000, 0);   // rows scrolled away are reused for the oldest listings
        wait(100);
        View yaris = (View) text(recent, "Toyota Yaris 2012").getParent();
        // A null drawable shows that a reused row does not keep the previous listing's picture
        // when the new listing has none.
        assertNull(((ImageView) yaris.findViewById(R.id.browseListingItemImage)).getDrawable());
    }

    @Test
    public void tilesFollowOnlyTheListingsNowNoteworthyOrNew() {
        signUp("bob@example.com", "secret1");
        MainActivity main = startMain(true);
        // Both sorting nodes are replaced after the screen is up, each by a single key, so each
        // tile now has only one possible target.
        write("additional/sorting/noteworthy_listings", Collections.singletonMap(ListingDetailTest.LAPTOP, true));
        write("additional/sorting/new_this_week_listings", Collections.singletonMap("-LBNzv------Kx9Pe34p", true));
        // The listings shown before change (someone views them), the laptop first.
        for (String key : new String[] {ListingDetailTest.LAPTOP, "-LBsKSyk---125RQ4F5Z", "-LCMf-xV---3dax3_aP3", "-LCr-YwF---59Y7_JZpg", "-LDLL5v----7Zi4_3cDV"})
            write("listings/" + key + "/views", 100L);
        // Even though the earlier listings were changed last, the tile opens the laptop, the only
        // key now in the noteworthy node.
        view(main, R.id.browseNoteworthyListing1).performClick();
        idle();
        assertEquals("Laptop 15 inch", ListingDetailTest.title(main));
        view(main, R.id.browseNewListing1).performClick();
        idle();
        // The new-this-week node now names only the Yaris key, so the tile opens it.
        assertEquals("Toyota Yaris 2012", ListingDetailTest.title(main));
    }

    @Test
    public void theBannerTurnsOnePageATickAfterItsBannersChange() throws InterruptedException {
        signUp("bob@example.com", "secret1");
        MainActivity main = startMain(true);
        write("additional/ads/top_banners/0/url", "http://marketplace.example/offers/spring");   // the banners change once
        Thread.sleep(5000);   // the page timer ticks once (every 4 s, in real time)
        idle();
        // Exactly 1 means the single tick advanced the pager by one page after the banner update.
        // It neither stayed on the first page nor moved twice.
        assertEquals(1, ((ViewPager) view(main, R.id.browseBannerViewPager)).getCurrentItem());
    }
}
