/*
 * Starts the app as the home screen would under Robolectric, on a 360x640dp xhdpi screen with
 * native graphics so that drawing yields real pixels, and records each screen it reaches. start()
 * launches the manifest's launcher activity, lets time pass and hands the activity to show(); when
 * a Done view exists it taps it and builds whatever activity the tap started. show() walks the
 * window's view tree through collectTexts() to print the visible texts, then draws the decor view
 * into a bitmap and writes it as a PNG under target/. Nothing is asserted, so the run fails only
 * if a step throws.
 */
package com.weather.live.today.channel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: does the host's part only. The stand-in server runs (StandInTest), Robolectric creates the
 * application from the manifest, the launcher activity is started as the home screen would start it,
 * and each screen the user sees is printed (its visible texts) and saved as target/start-*.png. Tapping
 * Done on the first-run settings opens the home screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends StandInTest {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the manifest's launcher entry, so the activity under
        // test follows the manifest rather than a fixed class; setup() takes it through create,
        // start and resume until it is visible.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // The condition never holds, so nothing ends this wait early and the first screen's
        // delayed work gets the whole span.
        idleUntil(() -> false, 2000);
        show("launcher", launcher);

        View done = launcher.findViewById(R.id.tvDone);
        // When the launcher screen has no Done view, findViewById returns null and only the
        // launcher is recorded.
        if (done != null) {
            done.performClick();
            idleUntil(() -> false, 500);
            // A click starts nothing by itself under Robolectric: the shadow only queues the
            // intent, so the next activity is built from it by hand, and when nothing was queued
            // nothing more is recorded.
            Intent next = shadowOf(launcher).getNextStartedActivity();
            if (next != null) {
                Activity home = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                idleUntil(() -> false, 8000);
                show("home", home);
            }
        }
    }

    private static void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("== " + name + ": " + activity.getClass().getSimpleName() + " ==\n" + texts);
        // Before layout the decor view can still measure 0x0, and createBitmap rejects zero sizes;
        // the 720x1280 pixel fallback is 360x640dp at xhdpi's factor of 2.
        int width = root.getWidth() > 0 ? root.getWidth() : 720;
        int height = root.getHeight() > 0 ? root.getHeight() : 1280;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-" + name + ".png");
        // mkdirs creates target/ when it is missing; its result is ignored because it also returns
        // false when the directory already exists.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // A view that is not VISIBLE is skipped with its whole subtree, so texts inside GONE or
        // INVISIBLE containers are left out; buttons and other TextView subclasses with non-empty
        // text are included, each on its own indented line, in depth-first order.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
