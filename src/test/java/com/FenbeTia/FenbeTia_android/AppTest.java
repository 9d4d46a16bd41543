package com.FenbeTia.FenbeTia_android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main looper (delayed posts, animations). */
    protected static void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Creates an account and leaves it signed in. */
    protected static String signUp(String email, String password) {
        Task<?> task = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password);
        idle();
        if (FirebaseAuth.getInstance().getCurrentUser() == null) throw new AssertionError("no account made");
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** The value at a database path, as the app's single-value reads see it. */
    protected static Object read(String path) {
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) { value[0] = snapshot.getValue(); }
            @Override public void onCancelled(DatabaseError error) { throw error.toException(); }
        });
        idle();
        return value[0];
    }

    protected static void write(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        idle();
    }

    /** Starts the launcher activity the way the user does; past the welcome screen unless asked. */
    protected static MainActivity startMain(boolean welcomeShown) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("welcomeScreenShown", welcomeShown).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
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
        List<TextView> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), text, found);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** Clicks the shown view with this text (the topmost where several are stacked). */
    protected static void click(Activity activity, String text) {
        TextView view = text(activity, text);
        if (view == null) throw new AssertionError("nothing shown reads \"" + text + "\"");
        view.performClick();
        idle();
    }

    @SuppressWarnings("unchecked")
    protected static <T extends View> T view(Activity activity, int id) {
        return (T) activity.findViewById(id);
    }

    private static void collect(View view, String text, List<TextView> found) {
        if (!view.isShown()) return;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) found.add((TextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text, found);
    }

    /** Taps the shown text under root (an activity's or a dialog's window) as a finger does: the nearest clickable view gets it. */
    protected static void tap(View root, String text) {
        List<TextView> found = new ArrayList<>();
        collect(root, text, found);
        if (found.isEmpty()) throw new AssertionError("nothing shown reads \"" + text + "\"");
        View view = found.get(found.size() - 1);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
    }
}
