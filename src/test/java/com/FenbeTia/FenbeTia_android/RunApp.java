/*
 * Launches the app the way the launcher would, inside Robolectric, and reports what the user would
 * see first. Each started activity is built and set up. Any activity it starts in turn is
 * followed, until one starts nothing. The visible texts of the last screen are printed
 * depth-first, and in NATIVE graphics mode its window is also saved as start.png.
 */
package com.FenbeTia.FenbeTia_android;

import android.app.Activity;
import android.content.*;
import android.graphics.*;
import android.os.Looper;
import android.view.*;
import android.widget.TextView;
import java.io.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp {   // not a surefire default include: run by `mvn -q test -Pstart`
    @Test public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = null;
        // The loop ends when the last built activity has started nothing; that activity is the one
        // printed.
        for (Intent next = launch; next != null; next = Shadows.shadowOf(activity).getNextStartedActivity()) {
            // An activity that hands over to another (MainActivity signed out -> LoginActivity) is followed.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // setup runs the activity through create, start and resume to a visible state.
            activity = Robolectric.buildActivity(type, next).setup().get();
            // Runs work posted to the main looper, so data arriving after setup is on screen
            // before the texts are read.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Started " + type.getName());
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Visible texts:");
        printTexts(root);
        if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {   // set by -Pstart
            // The bitmap takes the decor view's laid-out size, so it exists only once layout has
            // run.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The output folder comes from the app.outputDir property, and is target when that is
            // not set.
            File png = new File(System.getProperty("app.outputDir", "target"), "start.png");
            // PNG is lossless, so the quality argument has no effect; try-with-resources closes
            // the file even if compress fails.
            try (OutputStream out = new FileOutputStream(png)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
            System.out.println("Screenshot: " + png);
        } else System.out.println("No screenshot: not in NATIVE graphics mode");
    }

    static void printTexts(View view) {
        // A view that is not shown, or has no visible area on screen, is skipped together with all
        // its children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;   // hidden or off screen
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        // Children are visited in drawing order, so texts print roughly top to bottom as they are
        // laid out.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
    }
}
