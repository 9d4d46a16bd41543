package com.FenbeTia.FenbeTia_android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;

public class BrowseTest extends AppTest {

    @Test
    public void browseShowsEverySeededSectionAndEachOpensItsListing() {
        signUp("bob@example.com", "secret1");
        MainActivity main = startMain(true);

        ViewPager slider = view(main, R.id.browseBannerViewPager);
        assertEquals(3, slider.getAdapter().getCount());
        slider.getChildAt(0).performClick();
        Intent banner = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, banner.getAction());
        assertTrue(banner.getDataString(), banner.getDataString().startsWith("http://marketplace.example/offers/"));
        view(main, R.id.browseAdvertImageView).performClick();
        assertEquals("http://marketplace.example/advertise", shadowOf(main).getNextStartedActivity().getDataString());

        RecyclerView recent = view(main, R.id.browseRecentRecyclerView);
        assertEquals(10, recent.getAdapter().getItemCount());
        assertEquals(3, ((RecyclerView) view(main, R.id.browseVehiclesRecyclerView)).getAdapter().getItemCount());
        assertEquals(3, ((RecyclerView) view(main, R.id.browsePropertyRecyclerView)).getAdapter().getItemCount());
        wait(100);
        View newest = recent.getChildAt(0);
        assertEquals("Leather jacket", ListingDetailTest.textOf(newest, R.id.browseListingItemTitle));
        newest.performClick();
        idle();
        assertEquals("Leather jacket", ListingDetailTest.title(main));

        view(main, R.id.browseNewListing1).performClick();
        idle();
        assertEquals("Laptop 15 inch", ListingDetailTest.title(main));

        // Each noteworthy tile shows a random pick of the noteworthy listings, drawn again on every change, and
        // a draw may miss: the node is changed until a tile is filled.
        View tile = null;
        for (int draw = 0; tile == null; draw++) {
            for (int id : new int[] {R.id.browseNoteworthyListing1, R.id.browseNoteworthyListing2, R.id.browseNoteworthyListing3})
                if (tile == null && view(main, id).hasOnClickListeners()) tile = view(main, id);
            if (tile == null) write("additional/sorting/noteworthy_listings/-LDLL5v----7Zi4_3cDV", draw % 2 == 0 ? null : true);
        }
        tile.performClick();
        idle();
        assertTrue(ListingDetailTest.title(main), Arrays.asList("Volkswagen Golf", "Townhouse with garden", "Smartphone 64GB", "Oak dining table")
                .contains(ListingDetailTest.title(main)));
    }
}
