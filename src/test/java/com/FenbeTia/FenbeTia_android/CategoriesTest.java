/*
 * Tests of browsing categories, and of picking one while adding a listing, as shown by
 * CategoriesFragment and CategoryListingsFragment. The first test walks from the top categories
 * through a sub-category to a leaf's listings and into a listing. It then goes back and checks
 * that the category screen follows database edits. The second checks that a top category picked in
 * the add-listing details brings its own overview items. The third changes the sort order of a
 * leaf's listings, then empties it and expects the helper text. list() is a typed findViewById
 * used throughout.
 */
package com.FenbeTia.FenbeTia_android;

import static org.junit.Assert.*;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.FenbeTia.FenbeTia_android.extensionfunctions.ExtensionFunctionsKt;
import com.FenbeTia.FenbeTia_android.fragments.AddListingDetailsFragment;
import com.FenbeTia.FenbeTia_android.fragments.CategoriesFragment;
import com.FenbeTia.FenbeTia_android.fragments.CategoryListingsFragment;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class CategoriesTest extends AppTest {

    static RecyclerView list(View screen, int id) {
        return screen.findViewById(id);
    }

    @Test
    public void categoriesLeadThroughSubCategoriesToTheListingsOfALeaf() {
        signUp("cat@example.com", "secret1");
        MainActivity main = startMain(true);
        click(main, "Browse categories");

        View all = fragment(main, CategoriesFragment.class).getView();
        // The top list holds three entries, while five category titles are expected on screen in
        // all.
        assertEquals(3, list(all, R.id.categoriesTopRecyclerView).getAdapter().getItemCount());
        wait(100);
        for (String title : new String[] {"Vehicles", "Property", "Electronics", "Furniture", "Fashion"}) assertNotNull(title, text(main, title));

        tap(main, "Vehicles");
        View vehicles = fragment(main, CategoriesFragment.class).getView();
        assertEquals("Vehicles", ListingDetailTest.textOf(vehicles, R.id.categoriesTitle));
        // A category with sub-categories reuses CategoriesFragment. It hides the top list and
        // shows the two sub-categories under the category's title.
        assertEquals(View.GONE, vehicles.findViewById(R.id.categoriesTopRecyclerView).getVisibility());
        assertEquals(2, list(vehicles, R.id.categoriesRecyclerView).getAdapter().getItemCount());

        tap(main, "Cars");
        // A leaf opens CategoryListingsFragment instead, here with two listings.
        View cars = fragment(main, CategoryListingsFragment.class).getView();
        assertEquals("Cars", ListingDetailTest.textOf(cars, R.id.categoryListingsTitle));
        RecyclerView grid = list(cars, R.id.categoryListingsRecyclerView);
        assertEquals(2, grid.getAdapter().getItemCount());
        tap(main, "Volkswagen Golf");
        assertEquals("Volkswagen Golf", ListingDetailTest.title(main));

        tap(main, "Furniture");
        View furniture = fragment(main, CategoryListingsFragment.class).getView();
        assertEquals("Furniture", ListingDetailTest.textOf(furniture, R.id.categoryListingsTitle));
        // Furniture has no sub-categories, so tapping it goes straight to its listings, one in
        // number.
        assertEquals(1, list(furniture, R.id.categoryListingsRecyclerView).getAdapter().getItemCount());

        // Back on the categories, whose titles change: the left Vehicles screen follows them no more, and a
        // category reuses the hidden row of the top categories' node.
        for (int i = 0; i < 4; i++) main.onBackPressed();
        idle();
        // The waits after each write let the change reach the list before the next write and
        // before the check.
        write("additional/categories/top_categories/2", null);
        wait(500);
        write("additional/categories/0/title", "Motors");
        wait(500);
        assertNotNull(text(main, "Motors"));
    }

    @Test
    public void aTopCategoryPickedForANewListingBringsItsOwnOverviewItems() {
        signUp("add@example.com", "secret1");
        // Written before the activity starts, so the top categories are read with this change
        // already in place.
        write("additional/categories/top_categories/0/key", "3");   // Furniture, a leaf, heads the top categories
        MainActivity main = startMain(true);
        ExtensionFunctionsKt.launchFragment(main, new AddListingDetailsFragment(), R.id.main_container, R.anim.slide_left, R.anim.slide_right, "AddListingDetailsFragment");
        idle();
        tap(main, "Category");
        // The tap is scoped to the top list so it hits that row and not another "Furniture" text
        // elsewhere on screen.
        tap(view(main, R.id.categoriesTopRecyclerView), "Furniture");
        type(main, R.id.addListingTitle, "Desk");
        click(main, "Next");
        // The next step asks for "Material", an item of the picked category, which shows its own
        // overview items were loaded.
        assertNotNull(text(main, "Material"));
    }

    @Test
    public void categoryListingsStayCompleteUnderEverySortingAndSayWhenEmpty() {
        signUp("sort@example.com", "secret1");
        MainActivity main = startMain(true);
        click(main, "Browse categories");
        tap(main, "Property");
        tap(main, "Apartments");
        View apartments = fragment(main, CategoryListingsFragment.class).getView();
        RecyclerView grid = list(apartments, R.id.categoryListingsRecyclerView);
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals(View.GONE, apartments.findViewById(R.id.categoryListingsHelperText).getVisibility());

        for (String sorting : new String[] {"Price (Lowest First)", "Price (Highest First)", "Most Recent"}) {
            apartments.findViewById(R.id.categoryListingsSortButton).performClick();
            MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
            // The dialog's list must lay out before getChildAt can return the row at the option's
            // item index.
            wait(100);
            dialog.getRecyclerView().getChildAt(dialog.getItems().indexOf(sorting)).performClick();
            dialog.getActionButton(DialogAction.POSITIVE).performClick();
            wait(100);
            // The sorting name is the assertion message, so a failure names the order that lost
            // rows.
            assertEquals(sorting, 2, grid.getAdapter().getItemCount());
        }

        write("additional/category_listings/1/sub_categories/0/-LC7-ET7---2R3p_7xEd", null);
        // Removing one key from the sub-category node drops the grid to one listing.
        assertEquals(1, grid.getAdapter().getItemCount());
        write("additional/category_listings/1/sub_categories/0", null);
        assertEquals(0, grid.getAdapter().getItemCount());
        // With the node gone, the grid is empty and the helper text becomes visible.
        assertTrue(apartments.findViewById(R.id.categoryListingsHelperText).isShown());
        assertNotNull(text(main, "No listings in this category yet."));
    }
}
