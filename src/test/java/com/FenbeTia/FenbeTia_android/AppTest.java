/*
 * Gives Robolectric tests helpers that drive the app as a user would: start an activity, find
 * shown text, click or tap it, type into fields, and read errors and snackbars. Firebase work is
 * started through the real SDK calls and completed by running the main looper. So every helper
 * that triggers work ends with idle or wait before the caller checks results. Two @Before methods
 * reset static state, the snackbar manager and Dexter, that would otherwise carry over from one
 * test to the next.
 */
package com.FenbeTia.FenbeTia_android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.DexterActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Base of the app's tests: the app runs as its users run it, started from its activities. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {

    /** Runs what the main looper has due now. */
    protected static void idle() {
        // Does not advance the clock, so delayed posts such as the splash removal stay queued;
        // wait is needed for those.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main looper (delayed posts, animations). */
    protected static void wait(int millis) {
        // For example, wait(2000) also runs a post delayed by 1500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Creates an account and leaves it signed in. */
    protected static String signUp(String email, String password) {
        // The returned task is not awaited; idle is expected to let it finish, and a missing
        // current user afterwards fails the test.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password);
        idle();
        if (FirebaseAuth.getInstance().getCurrentUser() == null) throw new AssertionError("no account made");
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** The value at a database path, as the app's single-value reads see it. */
    protected static Object read(String path) {
        // A one-element array, because the anonymous listener can only write through a captured
        // final variable. It stays null if no value arrived during idle or the path holds nothing.
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) { value[0] = snapshot.getValue(); }
            // A cancelled read fails the test with the database's exception.
            @Override public void onCancelled(DatabaseError error) { throw error.toException(); }
        });
        idle();
        return value[0];
    }

    protected static void write(String path, Object value) {
        // The write's task is not awaited beyond idle.
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        idle();
    }

    /** Starts the launcher activity the way the user does; past the welcome screen unless asked. */
    protected static MainActivity startMain(boolean welcomeShown) {
        // commit writes synchronously, so the flag is stored before the activity is created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("welcomeScreenShown", welcomeShown).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Long enough for the 1500 ms splash removal post to run.
        wait(2000);
        return activity;
    }

    protected static LoginActivity startLogin() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        return activity;
    }

    /** The shown view whose text is exactly this, or null. */
    protected static TextView text(Activity activity, String text) {
        return text(activity.getWindow().getDecorView(), text);
    }

    /** The shown view under root (an activity's or a dialog's window, a list) whose text is exactly this, or null. */
    protected static TextView text(View root, String text) {
        // Views are collected depth first in child order, so later entries are drawn over earlier
        // ones and the last one is taken as the topmost. With two views reading "OK" in one tree,
        // the one later in child order is returned.
        List<TextView> found = new ArrayList<>();
        collect(root, text, found);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** Clicks the shown view with this text (the topmost where several are stacked). */
    protected static void click(Activity activity, String text) {
        TextView view = text(activity, text);
        if (view == null) throw new AssertionError("nothing shown reads \"" + text + "\"");
        // Clicks the text view itself; tap climbs to a clickable parent instead.
        view.performClick();
        idle();
    }

    protected static <T extends View> T view(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static void collect(View view, String text, List<TextView> found) {
        // isShown is false if this view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) return;
        // contentEquals compares characters, so styled text matches as well.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) found.add((TextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text, found);
    }

    /** The text of the snackbar shown now, or null; a snackbar it replaced is given time to leave. */
    protected static String snackbar(Activity activity) {
        // The 500 ms wait lets a replaced snackbar finish leaving before the lookup. findViewById
        // returns the first snackbar_text in the tree, or null if none is shown.
        wait(500);
        TextView view = activity.findViewById(R.id.snackbar_text);
        return view == null ? null : view.getText().toString();
    }

    /** Types into a field, replacing its text. */
    protected static void type(Activity activity, int field, String text) {
        ((EditText) view(activity, field)).setText(text);
        idle();
    }

    /** The error a field shows, or null. */
    protected static String error(Activity activity, int field) {
        CharSequence error = ((EditText) view(activity, field)).getError();
        return error == null ? null : error.toString();
    }

    /** Snackbars queue in a library-wide manager: each test starts with an empty queue, as a new process would. */
    @Before
    public void emptySnackbarQueue() throws ReflectiveOperationException {
        // Clearing the static manager makes the library build a fresh one, with no current or
        // queued snackbar, on its next use.
        Field manager = Class.forName("android.support.design.widget.SnackbarManager").getDeclaredField("sSnackbarManager");
        manager.setAccessible(true);
        manager.set(null, null);
    }

    /** The topmost fragment of this class that launchFragment added (it tags them with their simple name). */
    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        // Returns null if no fragment carries that tag. The cast is unchecked, so a different
        // fragment class under the same tag fails only where the result is used.
        return (T) activity.getSupportFragmentManager().findFragmentByTag(type.getSimpleName());
    }

    /** Taps the shown text, once drawn, as a finger would: the nearest clickable view under it (a list row, say) gets the click. */
    protected static void tap(Activity activity, String text) {
        wait(100);
        tap(activity.getWindow().getDecorView(), text);
    }

    /** Taps the shown text under root as a finger does: the nearest clickable view gets it. */
    protected static void tap(View root, String text) {
        View view = text(root, text);
        if (view == null) throw new AssertionError("nothing shown reads \"" + text + "\"");
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    /** Dexter keeps its state in a static field, which outlives each test's application: each test starts it anew, as a new process would. */
    @Before
    public void startDexterAnew() throws ReflectiveOperationException {
        Field instance = Dexter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Dexter.initialize then runs on this test's application, so Dexter's state belongs to
        // this test.
        instance.set(null, null);
        Dexter.initialize(RuntimeEnvironment.getApplication());
    }

    /** Runs the permission screen that Dexter asked the host to start; granted permissions pass, others are asked of it. */
    protected static DexterActivity runDexter() {
        // getNextStartedActivity takes the oldest recorded start intent and removes it, so each
        // call consumes one. The DexterActivity is built from that intent so it carries the
        // request.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        DexterActivity activity = Robolectric.buildActivity(DexterActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Selects a tab of the main screen (0 Browse .. 4 User). */
    protected static void openTab(MainActivity main, int position) {
        ((TabLayout) view(main, R.id.main_tab_layout)).getTabAt(position).select();
        // idle runs whatever selecting the tab posted. A position outside the tab range gives null
        // from getTabAt, and the select call then throws.
        idle();
    }
}
