/*
 * Checks the app's start-up paths. Signed out, the main activity hands over to login; a first
 * signed-in start walks the welcome pager and restarts into a splash screen; and the signed-in
 * main screen shows its tabs, stores the messaging token and returns to login on sign-out. Each
 * activity start is read from Robolectric's record and rebuilt with Robolectric.buildActivity from
 * that same intent, so the test follows the handover as the app performs it. Global setup done by
 * the Application, such as the Firebase options, default font and Dexter, is checked once the
 * login screen is up.
 */
package com.FenbeTia.FenbeTia_android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import com.FenbeTia.FenbeTia_android.fragments.AddListingPictureFragment;
import com.FenbeTia.FenbeTia_android.fragments.SplashScreenFragment;
import com.FenbeTia.FenbeTia_android.fragments.StarterFragment;
import com.FenbeTia.FenbeTia_android.fragments.WelcomeScreenFragment;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.karumi.dexter.Dexter;

import org.junit.Test;
import org.robolectric.Robolectric;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class StartTest extends AppTest {

    @Test
    public void signedOutStartHandsOverToLoginShowingTheStarterScreen() {
        // When signed out, main finishes itself at once and starts login instead of showing tabs.
        MainActivity main = startMain(false);

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        // Login is built from the recorded intent, so any extras main put on it reach it.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        idle();
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.login_container) instanceof StarterFragment);
        for (String button : new String[] {"Log in", "Sign up", "Continue with Facebook", "Terms of service"})
            assertNotNull(button, text(login, button));

        // What the Application set up: Firebase from the strings, the default font, Dexter.
        assertEquals(main.getString(R.string.google_api_key), FirebaseApp.getInstance().getOptions().getApiKey());
        assertEquals(main.getString(R.string.google_app_id), FirebaseApp.getInstance().getOptions().getApplicationId());
        assertEquals(main.getString(R.string.google_storage_bucket), FirebaseApp.getInstance().getOptions().getStorageBucket());
        // Calligraphy's TypefaceUtils caches typefaces by path, so the font applied by default
        // must be that same object.
        assertSame(TypefaceUtils.load(login.getAssets(), "fonts/ProximaNova-Regular.otf"), text(login, "FenbeTia").getTypeface());
        assertFalse(Dexter.isRequestOngoing());
    }

    @Test
    public void welcomeScreenPagesThenGetStartedRestartsToTheSplash() {
        signUp("ann@example.com", "secret1");
        MainActivity main = startMain(false);
        // The welcome flag is not yet set in default preferences, so the welcome fragment is shown
        // on this start.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(WelcomeScreenFragment.class.getSimpleName()));
        ViewPager pager = view(main, R.id.welcome_screen_view_pager);
        TabLayout dots = view(main, R.id.welcome_screen_tab_layout);
        // Four pages with one dot each; the first page shows no Back button.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, dots.getTabCount());
        assertNull(text(main, "Back"));

        click(main, "Next");
        assertEquals(1, pager.getCurrentItem());
        // Only the current page's dot uses the selected indicator; the others keep the unselected
        // one.
        assertTrue(is(main, dots.getTabAt(1).getIcon(), R.drawable.tab_indicator_selected_dark));
        assertTrue(is(main, dots.getTabAt(0).getIcon(), R.drawable.tab_indicator_unselected_dark));
        click(main, "Back");
        assertEquals(0, pager.getCurrentItem());
        // From page 0, three Next clicks reach the last page, index 3, where Next gives way to Get
        // started.
        for (int page = 1; page <= 3; page++) click(main, "Next");
        assertEquals(3, pager.getCurrentItem());
        assertNull(text(main, "Next"));

        click(main, "Get started");
        // Get started stores the flag, then finishes and restarts main so the next start skips the
        // welcome screen.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("welcomeScreenShown", false));
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

        // The restarted main shows the splash instead of the welcome screen, and the splash
        // removes itself within the two-second wait.
        MainActivity later = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        idle();
        assertNull(later.getSupportFragmentManager().findFragmentByTag(WelcomeScreenFragment.class.getSimpleName()));
        assertNotNull(later.getSupportFragmentManager().findFragmentByTag(SplashScreenFragment.class.getSimpleName()));
        wait(2000);
        assertNull(later.getSupportFragmentManager().findFragmentByTag(SplashScreenFragment.class.getSimpleName()));
    }

    @Test
    public void signedInMainScreenHasFiveTabsStoresTheTokenAndSignsOutToLogin() {
        String uid = signUp("ann@example.com", "secret1");
        MainActivity main = startMain(true);

        TabLayout tabs = view(main, R.id.main_tab_layout);
        ViewPager pager = view(main, R.id.main_view_pager);
        assertEquals(5, tabs.getTabCount());
        // Before any selection, tabs 0 and 2 are drawn at alpha 255 and the rest at 140.
        int[] alphas = {255, 140, 255, 140, 140};
        for (int i = 0; i < 5; i++) assertEquals(alphas[i], tabs.getTabAt(i).getIcon().getAlpha());
        // The instance token is written to the user's record, and the app subscribes to the
        // all_users topic.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), read("users/" + uid + "/FIRToken"));
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("all_users"));
        assertNull(shadowOf(main).getNextStartedActivity());

        tabs.getTabAt(1).select();
        idle();
        assertEquals(1, pager.getCurrentItem());
        // Selecting a tab raises its icon to 255 and dims the one that was selected before.
        assertEquals(255, tabs.getTabAt(1).getIcon().getAlpha());
        assertEquals(140, tabs.getTabAt(0).getIcon().getAlpha());

        // The create-listing tab opens the picture step over the pager, which stays where it was.
        tabs.getTabAt(2).select();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof AddListingPictureFragment);
        // The pager keeps page 1 under the add-listing fragment, which is added to main_container
        // instead.
        assertEquals(1, pager.getCurrentItem());

        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();   // e.g. a turned screen's former one
        // Clearing earlier start intents makes the next read the one caused by sign-out.
        shadowOf(main).clearNextStartedActivities();
        FirebaseAuth.getInstance().signOut();
        idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Only one LoginActivity start: the destroyed extra main must not react to sign-out as
        // well.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /**
     * Drawables loaded from the same resource share a ConstantState, so identical states show
     * which resource an icon came from.
     */
    private static boolean is(MainActivity main, Drawable drawable, int id) {
        return drawable.getConstantState() == main.getResources().getDrawable(id).getConstantState();
    }
}
