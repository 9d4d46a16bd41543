/*
 * Drives the main screen's search tab against the test database. searchTab signs up a fresh
 * account, starts the main activity and selects the tab at index 1. type sets the search field's
 * text and waits for idle. results counts the rows the live results list holds. The first test
 * follows a typed prefix into a listing, checks its entry in the user's search history, and opens
 * the full results screen from the keyboard's search action. The second test checks that longer
 * prefixes shrink the results and that later writes to listings matched earlier do not bring them
 * back.
 */
package com.FenbeTia.FenbeTia_android;

import static org.junit.Assert.*;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.FenbeTia.FenbeTia_android.fragments.SearchResultsFragment;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;

public class SearchTest extends AppTest {

    /**
     * Each caller passes its own e-mail, so every test works with a separate account. Idle lets
     * the tab switch settle before anything is typed.
     */
    static MainActivity searchTab(String email) {
        signUp(email, "secret1");
        MainActivity main = startMain(true);
        ((TabLayout) view(main, R.id.main_tab_layout)).getTabAt(1).select();
        idle();
        return main;
    }

    /**
     * No key press follows: the tests read results straight after this, so setting the text alone
     * must run the search.
     */
    static void type(MainActivity main, String text) {
        ((EditText) view(main, R.id.searchTextField)).setText(text);
        idle();
    }

    /**
     * Counts adapter items, not laid-out children, so rows scrolled off screen still count.
     */
    static int results(MainActivity main) {
        return ((RecyclerView) view(main, R.id.searchResultsRecyclerView)).getAdapter().getItemCount();
    }

    @Test
    public void typingFindsListingsByTitlePrefixAndAnOpenedOneJoinsTheHistory() {
        MainActivity main = searchTab("seek@example.com");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Exactly one seeded listing starts with this prefix, and its category label shows in the
        // result row.
        type(main, "Toy");
        assertEquals(1, results(main));
        assertNotNull(text(main, "Vehicles"));
        tap(main, "Toyota Yaris 2012");
        // The listing key opened is the one asserted here, so a different seeded match would fail
        // this path.
        assertEquals(true, read("additional/users_data/" + uid + "/history_searches/-LBNzv------Kx9Pe34p"));
        assertEquals("Toyota Yaris 2012", ListingDetailTest.title(main));

        // Held across the back press and clicked afterwards, so it must be the same list the tab
        // shows once the detail screen closes.
        RecyclerView history = view(main, R.id.searchHistoryRecyclerView);
        assertEquals(1, history.getAdapter().getItemCount());
        main.onBackPressed();
        wait(100);
        history.getChildAt(0).performClick();
        idle();
        assertEquals("Toyota Yaris 2012", ListingDetailTest.title(main));

        // Spaces around the query are trimmed and capitals lowered before it is shown: '  Honda '
        // appears as 'honda' in quotes.
        type(main, "  Honda ");
        ((EditText) view(main, R.id.searchTextField)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        // Views are looked up inside SearchResultsFragment because the tab's own list has the same
        // id as the results screen's list.
        View screen = fragment(main, SearchResultsFragment.class).getView();
        assertEquals("'honda'", ((TextView) screen.findViewById(R.id.searchResultsQueryText)).getText().toString());
        assertEquals(1, ((RecyclerView) screen.findViewById(R.id.searchResultsRecyclerView)).getAdapter().getItemCount());

        // Rotated, the old screens' searches follow the listings no more.
        main.recreate();
        idle();
        // No assertion follows: the test fails only if this write, made after the recreate,
        // throws.
        write("listings/-LBcegUN---0Y6Na3vWD/views", 11L);
    }

    @Test
    public void narrowingASearchDropsEarlierMatchesAndNoMatchSaysNoResultsFound() {
        MainActivity main = searchTab("none@example.com");
        // Three seeded listings start with 't' and two with 'to'. Each extra letter narrows the
        // earlier set, and 'toz' matches none.
        type(main, "t");
        assertEquals(3, results(main));
        type(main, "to");
        assertEquals(2, results(main));
        type(main, "toz");
        assertEquals(0, results(main));
        TextView helper = view(main, R.id.searchResultsHelperTextView);
        assertTrue(helper.isShown());
        assertEquals("No Results Found.", helper.getText().toString());
        // Listings that matched an earlier prefix change (someone views them) while the search stays on.
        write("listings/-LC7-ET7---2R3p_7xEd/views", 25L);
        write("listings/-LBNzv------Kx9Pe34p/views", 4L);
        // Still zero after those writes: a change to a listing that matched 't' or 'to' must not
        // add it under the current query.
        assertEquals(0, results(main));
        assertTrue(helper.isShown());

        ((EditText) view(main, R.id.searchTextField)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        View screen = fragment(main, SearchResultsFragment.class).getView();
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.searchResultsRecyclerView)).getAdapter().getItemCount());
        assertTrue(screen.findViewById(R.id.searchResultsHelperText).isShown());
        assertEquals("No Results Found.", ((TextView) screen.findViewById(R.id.searchResultsHelperText)).getText().toString());
    }
}
